package app.zenveto.core.doc

/** Liquify pen (the special pen): its mode and brush. */
object Liquify75 {
    enum class Mode { Drag, Shrink, Expand, Smoothen, Revert }
    /** [size] in px (4..256), [strength] 0..1; resetting the settings resets the [mode] too. */
    data class Settings(val mode: Mode = Mode.Drag, val size: Double = 64.0, val strength: Double = 0.5)
}
