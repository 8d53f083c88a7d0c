/*
 * Always returns null, but reads items[index] first, so a bad index still throws.
 */
package app.zenveto.studio.ui

private class ItemNullLambda(private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = null.also { items[index] }
}
