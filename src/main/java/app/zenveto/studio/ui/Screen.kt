package app.zenveto.studio.ui

/** Which screen [EditorViewModel] shows: the project gallery or the editor. */
enum class Screen { Gallery, Editor }
