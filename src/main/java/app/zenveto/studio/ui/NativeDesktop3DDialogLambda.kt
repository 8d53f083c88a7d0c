package app.zenveto.studio.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

// Content of the model library pick dialog, bound to its captured state.
class NativeDesktop3DDialogLambda(
    val `$selectedId`: String,
    val `$onSelect`: (String) -> Unit,
    val `$onChange`: (String) -> Unit,
    val `$view`: Suite3DView,
    val `$openState`: MutableState<Boolean>,
) : Function2<Composer?, Int, Unit> {
    override fun invoke(p1: Composer?, p2: Int) {
      // The MutableState itself is passed, not its value, so the dialog gets the holder of the
      // open flag.
      ModelLibraryPickDialog3D(`$selectedId`, `$onSelect`, `$onChange`, `$view`, `$openState`, p1, p2)
    }
}
