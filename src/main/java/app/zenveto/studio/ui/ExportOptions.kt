package app.zenveto.studio.ui

/** Size and transparency for an export. */
data class ExportOptions(
    val size: ExportSize = ExportSize.Medium,
    val transparent: Boolean = false,
)
