/*
 * Holds a clip, a time, a modifier, an enabled flag and two Int values, and passes them all on
 * each invoke.
 */
package app.zenveto.studio.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import app.zenveto.core.doc.AudioClip

class PanelsKtLambda62(
    val clip: AudioClip,
    val time: Long,
    val modifier: Modifier,
    val enabled: Boolean,
    val changed: Int,
    val defaultMask: Int
) : Function2<Composer?, Int, Any?> {
    /**
     * Stored fields go first and call arguments last, matching panelsLambda62's parameter order.
     */
    override fun invoke(p1: Composer?, p2: Int): Any? = panelsLambda62(clip, time, modifier, enabled, changed, defaultMask, p1, p2)
}
