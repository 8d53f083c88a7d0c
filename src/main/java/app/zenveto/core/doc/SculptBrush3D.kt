package app.zenveto.core.doc

/** Sculpt brushes. [label] is user-facing copy. */
enum class SculptBrush3D(val label: String) {
    /**
     * Reordering constants changes their ordinals. Match on names, since labels contain spaces.
     */
    Draw("Draw"), DrawSharp("Draw Sharp"), Clay("Clay"), Inflate("Inflate"), Crease("Crease"),
    Smooth("Smooth"), Flatten("Flatten"), Pinch("Pinch"),
    Grab("Grab"), Scrape("Scrape"), Fill("Fill"),
}
