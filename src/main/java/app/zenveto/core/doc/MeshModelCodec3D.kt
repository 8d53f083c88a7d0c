/*
 * Validates, serializes and parses 3D models, and writes their mesh as Wavefront OBJ text. Encode,
 * decode and obj all pass the model through checked, so they reject the same bad input. Decode
 * takes either JSON or a plain two-line name-and-size form.
 */
package app.zenveto.core.doc

import kotlinx.serialization.json.Json

/** JSON persistence + OBJ export for the 3D design mode. */
object MeshModelCodec3D {
    private val json = Json {
        encodeDefaults = true
        // Unknown keys are skipped, so documents with extra fields still load.
        ignoreUnknownKeys = true
    }

    private fun checked(m: MeshModel3D): MeshModel3D {
        require(m.version == 3) { "Unsupported model version" }
        // The colour must fit in an unsigned 32-bit ARGB value.
        require(m.name.length <= 256 && m.colour in 0..0xFFFFFFFFL)
        m.mesh.checked()
        RigAnimation3D.checked(m)
        return m
    }

    fun encode(model: MeshModel3D): String {
        val out = json.encodeToString(MeshModel3D.serializer(), checked(model))
        // This limit counts UTF-8 bytes, while decode counts characters.
        require(out.toByteArray(Charsets.UTF_8).size <= 8000000) { "Model too large" }
        return out
    }

    /** Auto-detects JSON (`{...`) vs a two-line text form (name, cube size). */
    fun decode(text: String): MeshModel3D {
        require(text.length <= 8000000) { "Model too large" }
        if (text.trimStart().startsWith("{")) {
            val m = json.decodeFromString(MeshModel3D.serializer(), text)
            // v2 documents migrate transparently.
            return checked(if (m.version == 2) m.copy(version = 3) else m)
        }
        // For example, "Box\n2.5" gives a cube of size 2.5 named Box, and a non-numeric second
        // line throws NumberFormatException.
        val lines = text.lines()
        require(lines.size >= 2)
        return checked(
            MeshModel3D(
                name = lines[0].take(256),
                mesh = MeshOps3D.cube(lines[1].toDouble()),
            ),
        )
    }

    /** Static mesh → Wavefront OBJ (1-based indices). */
    fun obj(model: MeshModel3D): String {
        checked(model)
        val sb = StringBuilder("# Cyrinko by Sample Works\n")
        // Characters other than letters, digits, underscore and hyphen become underscores, which
        // keeps the object name a single token.
        sb.append("o ").append(model.name.replace(Regex("[^A-Za-z0-9_-]"), "_")).append("\n")
        for (p in model.mesh.vertices) sb.append("v ").append(p.x).append(" ").append(p.y).append(" ").append(p.z).append("\n")
        for (f in model.mesh.faces) sb.append("f ").append(f.joinToString(" ") { (it + 1).toString() }).append("\n")
        return sb.toString()
    }
}
