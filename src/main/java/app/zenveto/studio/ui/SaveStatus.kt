package app.zenveto.studio.ui

/** Where autosave stands for the open project. */
enum class SaveStatus { Saved, Pending, Failed }
