/*
 * Captures the header's inputs as fields and, when called with a composer and an int, hands them
 * with those two values to timelineHeader in the declared order.
 */
package app.zenveto.studio.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

internal class TimelineHeaderLambda(
    private val isActive: Boolean,
    private val laneIndex: Int,
    private val laneCount: Int,
    private val dragging: MutableState<Pair<Lane, Long>?>,
    private val dragTo: MutableState<Long>,
    private val studio: Studio,
): Function2<Composer, Int, Unit> {
    override fun invoke(
        p1: Composer,
        p2: Int,
    ) = timelineHeader(isActive, laneIndex, laneCount, dragging, dragTo, studio, p1, p2)
}
