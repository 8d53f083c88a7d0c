/*
 * Packages the inputs of one timeline box-with-constraints content as fields so it can be passed
 * around as a three-argument function. Calling it forwards every field, then the scope, composer
 * and int it receives, to timelineBoxWithConstraints.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp

internal class TimelineBoxConstraintsLambda(
    private val showSounds: Boolean,
    private val showKeys: Boolean,
    private val model: EditorViewModel,
    private val laneIndex: Int,
    private val laneCount: Int,
    private val dragging: MutableState<Pair<Lane, Long>?>,
    private val dragTo: MutableState<Long>,
    private val studio: Studio,
    private val title: String,
    private val label: String,
    private val duration: Long,
    private val laneTop: Dp,
    private val visibleLanes: List<Lane>,
    private val laneHeight: Dp,
    private val trackHeight: Float,
    private val lanes: List<Lane>,
    private val rowHeight: Float,
): Function3<BoxWithConstraintsScope, Composer, Int, Unit> {
    /**
     * Arguments go by position, and several fields share a type (two Booleans, two Ints, two Dps,
     * two Floats, two lane lists), so reordering them still compiles but mixes up values.
     */
    override fun invoke(
        p1: BoxWithConstraintsScope,
        p2: Composer,
        p3: Int,
    ) = timelineBoxWithConstraints(showSounds,
        showKeys,
        model,
        laneIndex,
        laneCount,
        dragging,
        dragTo,
        studio,
        title,
        label,
        duration,
        laneTop,
        visibleLanes,
        laneHeight,
        trackHeight,
        lanes,
        rowHeight,
        p1,
        p2,
        p3)
}
