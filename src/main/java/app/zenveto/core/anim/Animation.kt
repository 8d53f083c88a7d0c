package app.zenveto.core.anim

import kotlinx.serialization.Serializable

/**
 * A serializable animation: frame rate, duration in microseconds, and its
 * path attachments, keyframe tracks and shape tracks.
 */
@Serializable
data class Animation(
    val fps: Int = 24,
    val durationUs: Long = 4_000_000L,
    val attachments: List<PathAttachment> = emptyList(),
    /** per-property keyframe tracks */
    val tracks: List<KeyframeTrack> = emptyList(),
    val shapes: List<ShapeTrack> = emptyList(),
    /** physics / motion-preset effects */
    val effects: List<MotionEffect> = emptyList(),
    val weather: List<WeatherEffect65> = emptyList(),
    /** per-node mass centres */
    val centers: List<MotionCenter65> = emptyList(),
    /** cue markers on the timeline */
    val markers: List<CueMarker> = emptyList(),
)
