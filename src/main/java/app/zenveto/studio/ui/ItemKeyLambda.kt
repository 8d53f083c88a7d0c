/*
 * Turns an index into a key by passing the index and its item to key.
 */
package app.zenveto.studio.ui

private class ItemKeyLambda(private val key: (Int, Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
