package app.zenveto.studio.ui

/** Content type for a grid index; items share no content type. */
class StarHome68ItemsIndexedContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is read only so an out-of-range index throws here, as it does in the key and
        // span mappers.
        items[index]
        return null
    }
}
