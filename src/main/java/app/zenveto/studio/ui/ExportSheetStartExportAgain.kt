/*
 * Separate bound function with the same behaviour as ExportSheetStartExport: invoke casts its
 * receiver and calls startExport.
 */
package app.zenveto.studio.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ExportSheetStartExportAgain(receiver: Any?) : FunctionReferenceImpl(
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
