/*
 * Serializable timeline marker with a label, a time and an optional clip and source time.
 */
package app.zenveto.core.anim

import kotlinx.serialization.Serializable

@Serializable
data class CueMarker(
    val id: String,
    val label: String,
    val timeUs: Long,
    val clipId: String? = null,
    val sourceUs: Long? = null,
)
