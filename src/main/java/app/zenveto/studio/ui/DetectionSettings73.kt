package app.zenveto.studio.ui

/** Detection settings: tolerance strength, expansion, the opacity toggle and the reference to
 *  sample from. */
data class DetectionSettings73(
  val strength: Float = 12f,                        // tolerance
  val expansion: Float = 0f,
  val opacity: Boolean = false,
  val reference: Reference73 = Reference73.Canvas,  // what the detection samples
  val specific: String? = null)
