/*
 * Builds a fixed catalogue of brush presets at object initialisation. Each family maps to a
 * pipe-separated string of display names, which is split in order; each name becomes a Preset
 * whose variant is its position and whose id is a slug of the name. The grouped map keeps the
 * insertion order of linkedMapOf, since mapValues preserves it. A flat id index then serves find.
 */
package app.zenveto.core.doc

/** Brush preset catalogue: presets grouped by family, each keyed by a slug id
 *  derived from its display name. Pure data. */
object BrushCatalog {

    enum class Family {
        Pen, Airbrush, Dry, Wet, Flat, Multiline,
        Texture, Hair, Nature, Light, Strand, Tone,
    }

    /**
     * @property variant 0-based subtype index within its family.
     */
    data class Preset(val id: String, val name: String, val family: Family, val variant: Int)

    /**
     * Slug example: "Dip Pen (Hard)" lowercases to "dip pen (hard)" and then becomes
     * "dip-pen-(hard)". Parentheses, digits and other punctuation are kept. The trim only strips
     * hyphens at the ends.
     */
    val groups: Map<Family, List<Preset>> = linkedMapOf(
        Family.Pen to "Dip Pen (Hard)|Dip Pen (Soft)|Felt Tip Pen (Hard)|Felt Tip Pen (Soft)|Pen (Fade)|Mapping Pen|Mapping Pen (Bleed)|G-Pen|Genius Pen|School Pen|Technical Pen|Glass Pen|Calligraphy Pen|Digital Pen",
        Family.Airbrush to "Airbrush (Normal)|Airbrush (Trapezoid 20%)|Airbrush (Trapezoid 40%)|Airbrush (Trapezoid 60%)|Airbrush (Triangle)|Laser",
        Family.Dry to "Pencil (Graphite)|Pencil (Rough)|Pencil (#1)|Pencil (#2)|Pencil (#3)|Mechanical Pencil|Charcoal|Crayon|Pastel|Chalk|Conté|Oil Pastel",
        Family.Wet to "Watercolor (Opaque)|Watercolor (Bleed)|Watercolor (Water)|Watercolor (Point)|Oil Paint (Normal)|Oil Paint (Rough)|Oil Paint (Flat)|Oil Paint (Dry)|Acrylic (Bold)|Acrylic (Detail)|Gouache|Ink Buncho|Japanese Pen",
        Family.Flat to "Flat Brush (Line)|Flat Brush (Curved)|Flat Brush (Dry)|Round Brush (Point)|Round Brush (Rough)|Angular Brush|Fan Brush|Sable Brush|Stippling Brush|Chinese Ink Pen",
        Family.Multiline to "Outline Pen|Double Line Pen|Triple Line Pen|Quadruple Line Pen|Border Pen|Shadow Pen",
        Family.Texture to "Pointillism 1|Pointillism 2|Pointillism 3|Splatter|Noise|Grid 1|Grid 2|Grid 3|Diagonal Grid 1|Diagonal Grid 2|Diagonal Grid 3|Sputtering 1",
        Family.Hair to "Hair (Base)|Hair (Fine)|Hair (Rough)|Hair (Glossy)|Hair (Shadow)|Hair (Highlight)|Fur (Short)|Fur (Long)|Fur (Curly)",
        Family.Nature to "Cloud (Cotton)|Cloud (Soft)|Cloud (Cumulus)|Grass (Fern)|Grass (Leaf)|Grass (Kentucky)|Tree Bark|Tree Leaves 1|Tree Leaves 2|Flower (Cherry Blossom)|Flower (Rose)|Flower (Petal)|Water Droplet|Rain|Snowflake",
        Family.Light to "Glow (Normal)|Glow (Neon)|Sparkle 1|Sparkle 2|Star 1|Star 2|Star (Round)|Circle (Blur)|Square (Blur)|Hexagon (Blur)|Glitter Heart|Beads",
        Family.Strand to "Chain 1 (Color)|Chain 2 (Line)|Zipper|Four-Strand Braid|Three-Strand Braid|Lace 1|Lace 2|Lace 3 (Frill)|Rope|Barbed Wire",
        Family.Tone to "Screentone Dot L4|Screentone Dot L8|Screentone Dot L12|Screentone Line H8|Screentone Line V8|Screentone Cross L8",
    ).mapValues { (family, names) ->
        names.split("|").mapIndexed { variant, name ->
            // Slug id derived from the display name
            val slug = name.lowercase().replace(Regex(" "), "-").trim('-')
            // The variant counts from 0 within each family, so "Pen (Fade)" is variant 4 of Pen.
            Preset(id = slug, name = name, family = family, variant = variant)
        }
    }

    /**
     * This must stay below groups, because object properties initialise top to bottom. If two
     * names produced the same slug, associateBy would keep only the later preset.
     */
    private val byId: Map<String, Preset> = groups.values.flatten().associateBy { it.id }

    /**
     * The lookup is an exact, case-sensitive match on the slug and returns null for any unknown
     * id.
     */
    fun find(id: String): Preset? = byId[id]
}
