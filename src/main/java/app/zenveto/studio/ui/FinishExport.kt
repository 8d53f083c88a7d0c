/*
 * Applies an export's outcome: success records the result, clears export state, shows any note and
 * shares the file; failure stores a Failed state with kind, options and message unless cancelled.
 */
package app.zenveto.studio.ui

import app.zenveto.core.export.ExportCancelled

internal fun EditorViewModel.finishExport(
    result: Result<ExportResult>,
    kind: ExportKind,
    options: ExportOptions,
) {
    result.onSuccess { r ->
        lastExport = r
        export = null
        r.note?.let { (resId, arg) -> showMessage(resId, arg) }
        // Skipped when platform is null.
        platform?.share(r.file, r.mime)
    }
    result.onFailure { err ->
        // Hủy không tính là lỗi: export = null và chỉ báo đã hủy.
        export =
            if (err is ExportCancelled) null
            else ExportState.Failed(kind, options, err.message)
        if (err is ExportCancelled) {
            showMessage(app.zenveto.studio.R.string.export_cancelled)
        }
    }
}
