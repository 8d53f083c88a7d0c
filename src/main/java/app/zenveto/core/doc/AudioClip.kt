/*
 * Holds one serializable audio clip: its asset reference, microsecond start and trim times,
 * duration, volume, mute flag and waveform samples.
 */
package app.zenveto.core.doc

import kotlinx.serialization.Serializable

/**
 * Only trimOutUs is nullable and defaults to null; durationUs has no default and must always be
 * given.
 */
@Serializable
data class AudioClip(
    val id: String,
    val assetId: String,
    val name: String,
    val startUs: Long = 0L,
    val trimInUs: Long = 0L,
    val trimOutUs: Long? = null,
    val durationUs: Long,
    val volume: Double = 1.0,              // αυθ. 100%
    val muted: Boolean = false,
    val waveform: List<Int> = emptyList()
)
