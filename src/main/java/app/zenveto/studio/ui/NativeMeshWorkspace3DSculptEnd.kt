/*
 * Turns the end of a sculpt stroke into a callback that takes one flag. It keeps the two sculpt
 * holders together with the model, view and history states, and passes them with lang to the
 * top-level sculptEnd function.
 */
package app.zenveto.studio.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import app.zenveto.core.doc.Mesh3D
import app.zenveto.core.doc.MeshHistory3D
import app.zenveto.core.doc.MeshModel3D

internal class NativeMeshWorkspace3DSculptEnd(
    private val sculptBeforeState: MutableState<MeshModel3D?>,
    private val sculptDraftState: MutableState<Mesh3D?>,
    private val modelState: MutableState<MeshModel3D>,
    private val viewHistoryState: MutableState<List<Pair<Int, Boolean>>>,
    private val viewCursorState: MutableIntState,
    private val frameState: MutableIntState,
    private val keyPreviewState: MutableState<Boolean?>,
    private val historyState: MutableState<MeshHistory3D>,
    private val messageState: MutableState<String?>,
    private val lang: String,
) : (Boolean) -> Unit {
    override operator fun invoke(finished: Boolean) {
        // The finished flag arrives last, after the captured states and lang, and is passed on
        // unchanged.
        sculptEnd(
            sculptBeforeState,
            sculptDraftState,
            modelState,
            viewHistoryState,
            viewCursorState,
            frameState,
            keyPreviewState,
            historyState,
            messageState,
            lang,
            finished,
        )
    }
}
