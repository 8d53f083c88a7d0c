/*
 * Supplies the content of a FlowRow as a three-argument function that Compose calls with the row
 * scope, the current Composer and the change bitmask. Every call forwards the eleven captured
 * values and those three arguments to puppetCamera2DInvoke1.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

class PuppetCamera2DLambda1(
    options: State<*>,
    selectedOption: State<*>,
    title: String,
    expanded: MutableState<*>,
    onDismiss: () -> Unit,
    menuWidth: MutableState<*>,
    menuHeight: MutableState<*>,
    pendingAction: MutableState<*>,
    hint: MutableState<*>,
    active: MutableState<*>,
    selectedIndex: MutableIntState
) : Function3<FlowRowScope, Composer?, Int, Unit> {
    /**
     * State holders are kept rather than their values, so each invoke reads whatever the states
     * hold at that moment, not at construction. title and onDismiss stay fixed.
     */
    val options: State<*> = options
    val selectedOption: State<*> = selectedOption
    val title: String = title
    val expanded: MutableState<*> = expanded
    val onDismiss: () -> Unit = onDismiss
    val menuWidth: MutableState<*> = menuWidth
    val menuHeight: MutableState<*> = menuHeight
    val pendingAction: MutableState<*> = pendingAction
    val hint: MutableState<*> = hint
    val active: MutableState<*> = active
    val selectedIndex: MutableIntState = selectedIndex

    override fun invoke(
        scope: FlowRowScope,
        composer: Composer?,
        changed: Int
    ) {
        puppetCamera2DInvoke1(
            options,
            selectedOption,
            title,
            expanded,
            onDismiss,
            menuWidth,
            menuHeight,
            pendingAction,
            hint,
            active,
            selectedIndex,
            scope,
            composer,
            changed,
        )
    }
}
