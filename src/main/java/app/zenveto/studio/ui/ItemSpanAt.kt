/*
 * Maps a list index to the staggered-grid span chosen for that item, so span lookup stays
 * index-based.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan

private class ItemSpanAt(
    private val span: (Any?) -> StaggeredGridItemSpan,
    private val items: List<Any>,
) : (Int) -> StaggeredGridItemSpan {
    override fun invoke(index: Int) = span(items[index])
}
