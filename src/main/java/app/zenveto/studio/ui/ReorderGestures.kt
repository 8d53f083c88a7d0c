/*
 * Turns a long-press drag over the staggered gallery grid into a project reorder. The drag start
 * finds the visible project card under the press and stores its id, the press point and the offset
 * within that card in state holders shared with the caller. Each drag move adds to the pointer,
 * and the drag end finds the card under the final pointer and asks the view model to move the
 * dragged project to it.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import app.zenveto.core.doc.HomeWorkspace

/**
 * Pointer positions are compared with layoutInfo offsets untranslated, so they only line up when
 * this scope shares the grid's origin.
 */
internal suspend fun PointerInputScope.reorderGestures(
    galleryScroll: LazyStaggeredGridState,
    projectIds: Set<String>,
    draggedId: MutableState<String?>,
    pointer: MutableState<Offset>,
    grabOffset: MutableState<Offset>,
    vm: EditorViewModel,
    section: HomeWorkspace.HomeSpace,
) {
    // On release, draggedId is cleared first; ending over empty space or a non-project item moves
    // nothing, and cancel clears only draggedId.
    detectDragGesturesAfterLongPress(
        onDragStart = { local ->
            // Visible project card under the press position, if any
            val item = galleryScroll.layoutInfo.visibleItemsInfo.firstOrNull { info ->
                info.key in projectIds &&
                    local.x >= info.offset.x &&
                    local.x < info.offset.x + info.size.width &&
                    local.y >= info.offset.y &&
                    local.y < info.offset.y + info.size.height
            }
            draggedId.value = item?.key as? String
            pointer.value = local
            grabOffset.value = if (item == null) {
                // A press that misses every project card leaves draggedId null, so the drag moves
                // are ignored.
                Offset.Zero
            } else {
                val itemPosition = Offset(item.offset.x.toFloat(), item.offset.y.toFloat())
                // The grab point is relative to the card's top-left corner; a press at (130, 260)
                // on a card at (100, 200) gives (30, 60).
                local - itemPosition
            }
        },
        onDrag = { change, dragAmount ->
            if (draggedId.value != null) {
                // Consumed only while a project is held, so other drags stay unconsumed.
                change.consume()
                // The pointer accumulates deltas from the press point rather than reading absolute
                // positions.
                pointer.value += dragAmount
            }
        },
        onDragEnd = {
            val id = draggedId.value
            draggedId.value = null
            if (id != null) {
                // Visible project card under the release position, if any
                galleryScroll.layoutInfo.visibleItemsInfo.firstOrNull { info ->
                    info.key in projectIds &&
                        pointer.value.x >= info.offset.x &&
                        pointer.value.x < info.offset.x + info.size.width &&
                        pointer.value.y >= info.offset.y &&
                        pointer.value.y < info.offset.y + info.size.height
                }?.let { target ->
                    vm.moveGalleryProject(section, id, target.key as? String ?: return@let)
                }
            }
        },
        onDragCancel = {
            draggedId.value = null
        },
    )
}
