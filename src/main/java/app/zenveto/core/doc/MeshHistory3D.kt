/*
 * Keeps an undo/redo list of mesh models with a cursor on the current one. apply runs both checks,
 * ignores a model equal to the current one, and drops any redo states before appending.
 */
package app.zenveto.core.doc

class MeshHistory3D(initial: MeshModel3D) {
    private val states = mutableListOf(initial)
    private var cursor = 0
    val current: MeshModel3D get() = states[cursor]
    val canUndo: Boolean get() = cursor > 0
    val canRedo: Boolean get() = cursor < states.lastIndex

    fun apply(next: MeshModel3D) {
        next.mesh.checked()
        RigAnimation3D.checked(next)
        if (next == current) return
        while (states.lastIndex > cursor) states.removeAt(states.lastIndex)
        states += next
        cursor += 1
        // Only the 40 most recent states are kept; dropping the oldest moves the cursor down by
        // one.
        if (states.size > 40) {
            states.removeAt(0)
            cursor -= 1
        }
    }

    fun undo(): MeshModel3D {
        if (canUndo) cursor -= 1
        return current
    }

    fun redo(): MeshModel3D {
        if (canRedo) cursor += 1
        return current
    }
}
