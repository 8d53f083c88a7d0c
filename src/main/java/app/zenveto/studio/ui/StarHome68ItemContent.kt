/*
 * Renders one card of a staggered gallery grid. It looks up the entry by index and treats it as
 * dragged when its id matches the shared dragged id. It wraps the project card in a box whose
 * graphics layer is built from the scroll state and the shared pointer and grab offsets.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.zIndex

import app.zenveto.core.doc.HomeWorkspace.HomeSpace
import app.zenveto.core.doc.HomeWorkspace.MenuTheme
import app.zenveto.core.doc.ProjectLibrary

/** 画廊 itemsIndexed 中可拖拽的 item 内容（ItemContent）。 */
internal class StarHome68ItemContent(
	private val items: List<ProjectLibrary.Entry>,
	private val galleryScroll: LazyStaggeredGridState,
	private val pointerRaw: MutableState<Offset>,
	private val grabOffsetPx: MutableState<Offset>,
	private val draggedItemId: MutableState<String?>,
	private val vm: EditorViewModel,
	private val section: HomeSpace,
) {
	@Composable
	operator fun invoke(scope: LazyStaggeredGridItemScope, index: Int) {
		// The index must be valid for this same items list.
		val entry = items[index]
		// A null dragged id means no card is being dragged.
		val isDragging = draggedItemId.value == entry.id
		// 图层块按拖拽状态、滚动状态、条目与指针位置缓存
		val layerBlock = remember(isDragging, galleryScroll, entry, pointerRaw, grabOffsetPx) {
			DragGraphicsLayer68(isDragging, galleryScroll, entry, pointerRaw, grabOffsetPx)
		}
		// A z-index of 1 draws the dragged card above its neighbours.
		Box(
			modifier = Modifier
				.zIndex(if (isDragging) 1f else 0f)
				.graphicsLayer(layerBlock),
		) {
			// Each theme flag needs galleryFrames on and a matching theme, so at most one of them
			// is true.
			val highlighted = vm.galleryFrames && vm.menuTheme == MenuTheme.Ocean
			val inkBamboo = vm.galleryFrames && vm.menuTheme == MenuTheme.JapaneseInk
			val frutigerFrame = vm.galleryFrames && vm.menuTheme == MenuTheme.FrutigerAero
			// Alternates by index parity, so index 3 takes entries[1].
			val gyaruPrint = if (vm.galleryFrames && vm.menuTheme == MenuTheme.Gyaru) GyaruPrint.entries[index % 2] else null
			val forestCherry = vm.galleryFrames && vm.menuTheme == MenuTheme.Forest
			// Depends only on the section, whatever the frames setting.
			val animationGallery = section == HomeSpace.Animation
			ProjectCard(vm, entry, highlighted, inkBamboo, frutigerFrame, gyaruPrint, forestCherry, animationGallery)
		}
	}
}
