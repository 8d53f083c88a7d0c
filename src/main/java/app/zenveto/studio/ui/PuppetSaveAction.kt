/*
 * Wraps saving as a no-argument function that returns a Boolean: each invoke passes the file,
 * language and three mutable states to the runtime's puppetStudio2DSave and returns its result.
 */
package app.zenveto.studio.ui

import androidx.compose.runtime.MutableState
import app.zenveto.core.doc.PuppetRig2D
import java.io.File

internal class PuppetSaveAction(
    private val editor: PuppetRuntime,
    private val file: File,
    private val lang: String,
    private val loadFailed: MutableState<Boolean>,
    private val rig: MutableState<PuppetRig2D?>,
    private val message: MutableState<String?>
) : Function0<Boolean> {
    override fun invoke(): Boolean = editor.puppetStudio2DSave(file, lang, loadFailed, rig, message)
}
