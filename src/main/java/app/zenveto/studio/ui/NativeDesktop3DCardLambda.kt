/*
 * Holds eleven values fixed at construction and forwards them, in the same order, to
 * MeshModelLibraryCard3D on each invoke, appending the composer and int it was given.
 */
package app.zenveto.studio.ui

import androidx.compose.runtime.Composer
import app.zenveto.core.doc.MeshModel3D

// Re-runs the model library card with its captured arguments on recomposition.
class NativeDesktop3DCardLambda(
    val `$modelId`: String,
    val `$model`: MeshModel3D,
    val `$index`: Int,
    val `$onPick`: (Boolean) -> Unit,
    val `$jobActive`: Boolean,
    val `$onSelect`: (String) -> Unit,
    val `$onChange`: (String) -> Unit,
    val `$onRename`: (String) -> Unit,
    val `$onClose`: () -> Unit,
    val `$onDismiss`: () -> Unit,
    val `$updateTrigger`: Int,
) : Function2<Composer?, Int, Unit> {
    override fun invoke(p1: Composer?, p2: Int) {
      // Order must match MeshModelLibraryCard3D's parameters, because three adjacent (String) ->
      // Unit callbacks would still compile if swapped.
      MeshModelLibraryCard3D(`$modelId`, `$model`, `$index`, `$onPick`, `$jobActive`, `$onSelect`, `$onChange`, `$onRename`, `$onClose`, `$onDismiss`, `$updateTrigger`, p1, p2)
    }
}
