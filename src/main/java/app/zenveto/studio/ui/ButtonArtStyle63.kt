package app.zenveto.studio.ui

/** Style of generated button art. */
enum class ButtonArtStyle63 {
  /**
   * Declaration order fixes each constant's ordinal, so reordering changes ordinals.
   */
  Classic,
  Clean,
  Professional,
}
