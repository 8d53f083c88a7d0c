package app.zenveto.core.doc

import kotlinx.serialization.Serializable

/** A solid ARGB color (8 bits per channel, stored in one Long). */
@Serializable
data class Paint(val argb: Long) {
    companion object {
        /**
         * Top byte is alpha, so 0xFF makes both colors fully opaque.
         */
        val BLACK = Paint(0xFF000000L)
        val WHITE = Paint(0xFFFFFFFFL)
    }
}
