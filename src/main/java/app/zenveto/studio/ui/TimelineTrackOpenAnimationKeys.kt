/*
 * Wraps an EditorViewModel as a no-argument function that opens its animation keys.
 */
package app.zenveto.studio.ui

private class TimelineTrackOpenAnimationKeys(private val vm: EditorViewModel) : () -> Unit {
    override fun invoke() = vm.openAnimationKeys()
}
