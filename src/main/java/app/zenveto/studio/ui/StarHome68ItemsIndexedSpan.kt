package app.zenveto.studio.ui

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan

/** Maps a grid index to the span of the item at that index. */
class StarHome68ItemsIndexedSpan(
    private val span: (Int, Any) -> StaggeredGridItemSpan,
    private val items: List<Any>,
) : (Int) -> StaggeredGridItemSpan {
    /**
     * The span function receives both the index and its item.
     */
    override fun invoke(index: Int): StaggeredGridItemSpan = span(index, items[index])
}
