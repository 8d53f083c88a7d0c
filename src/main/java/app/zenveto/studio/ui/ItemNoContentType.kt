/*
 * Reports no content type per index; an out-of-range index still throws.
 */
package app.zenveto.studio.ui

private class ItemNoContentType(private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
