/*
 * Stores the arguments for PuppetStudio2DContent as a composable function object: invoke passes
 * the load-failed flag, context, runtime, language, rig and message states, plus the Composer and
 * int it receives, to that call.
 */
package app.zenveto.studio.ui

import android.content.Context
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import app.zenveto.core.doc.PuppetRig2D

class PuppetStudioContentLambda(
    private val loadFailed: MutableState<Boolean>,
    private val context: Context,
    private val runtime: PuppetRuntime,
    private val lang: String,
    private val rig: MutableState<PuppetRig2D?>,
    private val message: MutableState<String?>
) : Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        PuppetStudio2DContent(loadFailed, context, runtime, lang, rig, message, p1, p2)
    }
}
