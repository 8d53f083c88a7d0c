/*
 * Sets running export progress; ignored unless the running export matches kind.
 */
package app.zenveto.studio.ui

internal fun EditorViewModel.updateExportProgress(kind: ExportKind, p: Float) {
    (export as? ExportState.Running)?.takeIf { it.kind == kind }?.let { run ->
        export = run.copy(progress = p)
    }
}
