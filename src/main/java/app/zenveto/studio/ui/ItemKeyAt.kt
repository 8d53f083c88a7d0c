/*
 * Maps a list index to the key computed for that item.
 */
package app.zenveto.studio.ui

private class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
