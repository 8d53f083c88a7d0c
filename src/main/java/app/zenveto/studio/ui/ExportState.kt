package app.zenveto.studio.ui

/** Where an export stands. [Choosing] holds the picked options; [Running] is the middle
 * of a job and reports how far along it is; [Failed] is a job that ended with an optional reason. */
sealed class ExportState {
    /**
     * Every state carries the kind and options, so moving between states keeps both.
     */
    abstract val kind: ExportKind

    data class Choosing(override val kind: ExportKind, val options: ExportOptions) : ExportState()
    data class Running(override val kind: ExportKind, val options: ExportOptions, val progress: Float) : ExportState()
    data class Failed(override val kind: ExportKind, val options: ExportOptions, val reason: String?) : ExportState()
}
