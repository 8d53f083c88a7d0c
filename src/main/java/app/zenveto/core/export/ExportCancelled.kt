package app.zenveto.core.export

/** Thrown by [CancelSignal.check] when the export has been cancelled. */
class ExportCancelled : Exception("cancelled")
