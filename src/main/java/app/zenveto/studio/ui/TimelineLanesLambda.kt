/*
 * Captures the inputs of the timeline lanes content and, as a three-argument function, passes them
 * with the received scope, composer and int to timelineLanes.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp

internal class TimelineLanesLambda(
    private val model: EditorViewModel,
    private val showKeys: Boolean,
    private val laneTop: Dp,
    private val visibleLanes: List<Lane>,
    private val laneHeight: Dp,
    private val lanes: List<Lane>,
    private val trackHeight: Float,
    private val duration: Long,
    private val studio: Studio,
    private val dragging: MutableState<Pair<Lane, Long>?>,
    private val dragTo: MutableState<Long>,
): Function3<BoxWithConstraintsScope, Composer, Int, Unit> {
    /**
     * Arguments are positional, and laneTop and laneHeight share the Dp type while lanes and
     * visibleLanes share a list type, so swapping either pair still compiles.
     */
    override fun invoke(
        p1: BoxWithConstraintsScope,
        p2: Composer,
        p3: Int,
    ) = timelineLanes(model,
        showKeys,
        laneTop,
        visibleLanes,
        laneHeight,
        lanes,
        trackHeight,
        duration,
        studio,
        dragging,
        dragTo,
        p1,
        p2,
        p3)
}
