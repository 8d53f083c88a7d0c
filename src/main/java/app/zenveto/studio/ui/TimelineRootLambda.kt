/*
 * Holds the root timeline content's inputs and, once given a modifier, composer and int, calls
 * timelineRoot with the fields followed by those three values.
 */
package app.zenveto.studio.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

internal class TimelineRootLambda(
    private val title: String,
    private val label: String,
    private val model: EditorViewModel,
    private val duration: Long,
    private val laneTop: Dp,
    private val visibleLanes: List<Lane>,
    private val laneHeight: Dp,
    private val trackHeight: Float,
    private val lanes: List<Lane>,
    private val studio: Studio,
    private val showSounds: Boolean,
    private val rowHeight: Float,
): Function3<Modifier, Composer, Int, Unit> {
    /**
     * Forwarding is positional, and title and label are both Strings while trackHeight and
     * rowHeight are both Floats, so a swap between them compiles unnoticed.
     */
    override fun invoke(
        p1: Modifier,
        p2: Composer,
        p3: Int,
    ) = timelineRoot(title,
        label,
        model,
        duration,
        laneTop,
        visibleLanes,
        laneHeight,
        trackHeight,
        lanes,
        studio,
        showSounds,
        rowHeight,
        p1,
        p2,
        p3)
}
