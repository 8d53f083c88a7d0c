/*
 * Holds one serializable weather effect bound to a target by id; every field except id and
 * targetId has a default, so instances can be built or decoded with only those two.
 */
package app.zenveto.core.anim

import kotlinx.serialization.Serializable

@Serializable
data class WeatherEffect65(
    val id: String,
    val targetId: String,
    val kind: WeatherKind65 = WeatherKind65.Rain,
    val startUs: Long = 0L,
    val durationUs: Long = 4_000_000L,
    val count: Int = 48,
    val size: Double = 2.5,
    val speed: Double = 320.0,
    val wind: Double = 50.0,
    val gust: Double = 18.0,
    val seed: Int = 65,
    val enabled: Boolean = true,
)
