/*
 * Bound no-argument function that calls startExport on its receiver; a non-EditorViewModel
 * receiver makes invoke throw.
 */
package app.zenveto.studio.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ExportSheetStartExport(receiver: Any?) : FunctionReferenceImpl(
    0,
    receiver,
    EditorViewModel::class.java,
    "startExport",
    "startExport()V",
    0
), () -> Unit {
    override fun invoke() {
        (receiver as EditorViewModel).startExport()
    }
}
