package app.zenveto.studio.ui

/** Maps a grid index to the key of the item at that index. */
class StarHome68ItemsIndexedKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException for an index outside items.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
