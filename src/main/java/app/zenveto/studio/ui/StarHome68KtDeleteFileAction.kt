/*
 * Wraps one file's deletion as a no-argument callback; the model receives only the file's name.
 */
package app.zenveto.studio.ui

import java.io.File

internal class DeleteFileAction(
    private val model: EditorViewModel,
    private val file: File,
) : () -> Unit {
    override fun invoke() {
        model.deleteInspo68(file.name)
    }
}
