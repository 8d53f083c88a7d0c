package app.zenveto.studio.ui

/** Dừng nghe thử. */
internal fun EditorViewModel.stopSound() {
    // Only the playing flag is cleared here.
    playing = false
}
