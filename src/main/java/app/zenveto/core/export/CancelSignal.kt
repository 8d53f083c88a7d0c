package app.zenveto.core.export

/** Cooperative cancellation: [check] throws [ExportCancelled] once [cancel] has been called. */
class CancelSignal {
    @Volatile var cancelled: Boolean = false
        private set

    fun cancel() = run { cancelled = true }

    @Throws(ExportCancelled::class)
    fun check() { if (cancelled) throw ExportCancelled() }
}
