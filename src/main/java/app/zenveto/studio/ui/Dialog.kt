/*
 * Closed set of dialogs: a new project, or renaming item id from its current text.
 */
package app.zenveto.studio.ui

sealed class Dialog {
    object NewProject : Dialog()
    data class Rename(val id: String, val current: String) : Dialog()
}
