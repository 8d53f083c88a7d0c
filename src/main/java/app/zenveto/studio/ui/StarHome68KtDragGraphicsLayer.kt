/*
 * Supplies a graphics-layer block that makes a dragged gallery item follow the pointer, keeping
 * the grabbed point under it.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope
import app.zenveto.core.doc.ProjectLibrary

internal class DragGraphicsLayer68(
    private val dragging: Boolean,
    private val galleryScroll: LazyStaggeredGridState,
    private val entry: ProjectLibrary.Entry,
    private val pointer: MutableState<Offset>,
    private val grabOffset: MutableState<Offset>,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        if (dragging) {
            // The item's laid-out position is found by matching its key to the entry id. If it is
            // scrolled out of view, translation stays unchanged.
            val origin = galleryScroll.layoutInfo.visibleItemsInfo.firstOrNull { it.key == entry.id }?.offset
            if (origin != null) {
                // Example: pointer x 300, grab x 40 and origin x 200 give translationX 60, so 200
                // + 60 + 40 lands on 300.
                graphicsLayer.translationX = pointer.value.x - grabOffset.value.x - origin.x
                graphicsLayer.translationY = pointer.value.y - grabOffset.value.y - origin.y
            }
            // Translucency applies even when no origin was found.
            graphicsLayer.alpha = 0.88f
        }
    }
}
