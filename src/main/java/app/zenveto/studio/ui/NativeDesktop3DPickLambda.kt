/*
 * Captures eighteen values at construction and replays them into MeshLibraryPick3D on every
 * invoke, followed by the composer and int passed in; it keeps no other state.
 */
package app.zenveto.studio.ui

import androidx.compose.runtime.Composer

// Re-runs the mesh pick panel with its captured arguments on recomposition.
class NativeDesktop3DPickLambda(
    val `$label`: String,
    val `$enabled`: Boolean,
    val `$meshPick`: MeshPick3D,
    val `$onSelect`: (String) -> Unit,
    val `$onChange`: (String) -> Unit,
    val `$onPick`: () -> Unit,
    val `$onPickAll`: () -> Unit,
    val `$onStart`: () -> Unit,
    val `$onRename`: (String) -> Unit,
    val `$onDelete`: (String) -> Unit,
    val `$onClear`: () -> Unit,
    val `$onClose`: () -> Unit,
    val `$loading`: Boolean,
    val `$imageLoading`: Boolean,
    val `$waiting`: Boolean,
    val `$activeSlot`: Int,
    val `$jobId`: Int,
    val `$seed`: Int,
) : Function2<Composer?, Int, Unit> {
    override fun invoke(p1: Composer?, p2: Int) {
      // Positional order matters here: four (String) -> Unit callbacks, five () -> Unit callbacks
      // and the Boolean and Int flags would compile in any order yet swap behaviors.
      MeshLibraryPick3D(`$label`, `$enabled`, `$meshPick`, `$onSelect`, `$onChange`, `$onPick`, `$onPickAll`, `$onStart`, `$onRename`, `$onDelete`, `$onClear`, `$onClose`, `$loading`, `$imageLoading`, `$waiting`, `$activeSlot`, `$jobId`, `$seed`, p1, p2)
    }
}
