package app.zenveto.studio.ui

/** Location and size of one cell within a sheet of the given dimensions. */
data class CleanCell63(
  val sheet: Int,
  val sheetWidth: Int,
  val sheetHeight: Int,
  val left: Int,
  val top: Int,
  val width: Int,
  val height: Int,
)
