/*
 * Declares a closed set of ten canvas actions.
 */
package app.zenveto.studio.ui

/** A canvas action. */
enum class DrawingAction73 {
  /**
   * Reordering these entries changes each constant's ordinal.
   */
  Normal, Wand, Bucket, Eyedropper, Canvas, Text, ComicFrame, Smudge, Blur, SpecialPen
}
