/*
 * Stores every argument of a single NativeMeshViewport3D call as fields. When invoked with a
 * Composer and an Int, it repeats that call, passing those two values as the final arguments.
 */
package app.zenveto.studio.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import app.zenveto.core.doc.MeshModel3D
import app.zenveto.core.doc.V3

// Restart lambda: re-invokes NativeMeshViewport3D with the captured arguments.
class NativeMeshViewport3DLambda7(
    private val model: MeshModel3D,
    private val isSculpting: Boolean,
    private val pick: MeshPick3D?,
    private val selected: Set<Int>,
    private val isEnabled: Boolean,
    private val isVisible: Boolean,
    private val modifier: Modifier,
    private val points: List<Offset>,
    private val label: String,
    private val isLocked: Boolean,
    private val showWireframe: Boolean,
    private val radius: Float,
    private val onStartSculpt: () -> Unit,
    private val onStamp: (V3, V3, Double) -> Unit,
    private val onSelect: (List<Int>) -> Unit,
    private val onEndSculpt: (Boolean) -> Unit,
    private val onPick: (Offset?) -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * The three captured changed values are forwarded exactly as they were stored. Only p1 and p2
   * come from the caller.
   */
  public override operator fun invoke(p1: Composer, p2: Int) {
    // Arguments are positional, so their order must match the NativeMeshViewport3D parameter list.
    // Swapping two same-typed arguments, such as isEnabled and isVisible, would still compile but
    // would pass each value to the wrong parameter.
    NativeMeshViewport3D(model, isSculpting, pick, selected, isEnabled, isVisible, modifier,
        points, label, isLocked, showWireframe, radius, onStartSculpt, onStamp, onSelect,
        onEndSculpt, onPick, changed, changed1, changed2, p1, p2)
  }
}
