/*
 * Polls about every 16 ms and scrolls the gallery for as long as draggedId stays non-null.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.delay

// Auto-scrolls the gallery while an item is dragged near its top or bottom edge.
internal suspend fun dragScroll68(
    galleryScroll: LazyStaggeredGridState,
    scrollEdge: Float,
    draggedId: MutableState<String?>,
    pointer: MutableState<Offset>,
) {
    while (true) {
        // This check runs on each pass, so clearing draggedId ends the loop within one delay.
        if (draggedId.value == null) return
        val viewportHeight = galleryScroll.layoutInfo.viewportSize.height.toFloat()
        val edgePx = scrollEdge
        val dy = when {
            // Speed grows with depth into the edge band. With edge 100 and pointer y 40, dy is -60
            // × 0.16 = -9.6 px per tick.
            pointer.value.y < edgePx -> -(edgePx - pointer.value.y) * 0.16f
            pointer.value.y > viewportHeight - edgePx -> (pointer.value.y - viewportHeight + edgePx) * 0.16f
            else -> 0f
        }
        if (dy != 0f) galleryScroll.scrollBy(dy)
        delay(16)
    }
}
