/*
 * Bound no-argument function that calls cancelExport on its receiver, which must be an
 * EditorViewModel, or invoke throws.
 */
package app.zenveto.studio.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ExportSheetCancelExport(receiver: Any?) : FunctionReferenceImpl(
    0,
    receiver,
    EditorViewModel::class.java,
    "cancelExport",
    "cancelExport()V",
    0
), () -> Unit {
    override fun invoke() {
        (receiver as EditorViewModel).cancelExport()
    }
}
