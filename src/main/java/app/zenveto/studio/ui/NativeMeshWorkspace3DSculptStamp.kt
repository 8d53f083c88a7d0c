/*
 * Adapts sculptStamp to a three-argument callback. The draft, brush, strength, subtract, symmetry
 * and link states are fixed at construction, while two V3 points and a Double change with each
 * call.
 */
package app.zenveto.studio.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import app.zenveto.core.doc.Mesh3D
import app.zenveto.core.doc.SculptBrush3D
import app.zenveto.core.doc.V3

internal class NativeMeshWorkspace3DSculptStamp(
    private val sculptDraftState: MutableState<Mesh3D?>,
    private val sculptBrushState: MutableState<SculptBrush3D>,
    private val sculptStrengthState: MutableFloatState,
    private val sculptSubtractState: MutableState<Boolean>,
    private val sculptSymmetryState: MutableState<Boolean>,
    private val sculptLinksState: MutableState<List<List<Int>>?>,
) : (V3, V3, Double) -> Unit {
    override operator fun invoke(
        from: V3,
        to: V3,
        strength: Double,
    ) {
        // The wrapper does not combine the stored sculptStrengthState with the per-call strength;
        // both reach sculptStamp as they are.
        sculptStamp(
            sculptDraftState,
            sculptBrushState,
            sculptStrengthState,
            sculptSubtractState,
            sculptSymmetryState,
            sculptLinksState,
            from,
            to,
            strength,
        )
    }
}
