/*
 * Bound no-argument function that calls closeExport on its receiver; a non-EditorViewModel
 * receiver makes invoke throw.
 */
package app.zenveto.studio.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ExportSheetCloseExport(receiver: Any?) : FunctionReferenceImpl(
    0,
    receiver,
    EditorViewModel::class.java,
    "closeExport",
    "closeExport()V",
    0
), () -> Unit {
    override fun invoke() {
        (receiver as EditorViewModel).closeExport()
    }
}
