/*
 * Holds the arguments for one panelsLambda48 call and replays them each time it is invoked as a
 * two-argument function.
 */
package app.zenveto.studio.ui

import androidx.compose.runtime.Composer
import app.zenveto.core.geom.Vec2

class PanelsKtLambda48(
    val label: String,
    val name: String,
    val value: String,
    val offset: Vec2,
    val hint: String,
    val tag: String,
    val selected: Boolean,
    val enabled: Boolean,
    val content: Function2<Composer, Int, Unit>,
    val changed: Int,
    val defaultMask: Int
) : Function2<Composer?, Int, Any?> {
    /**
     * Passes every stored field, then both call arguments, to panelsLambda48 and returns its
     * result.
     */
    override fun invoke(p1: Composer?, p2: Int): Any? = panelsLambda48(label, name, value, offset, hint, tag, selected, enabled, content, changed, defaultMask, p1, p2)
}
