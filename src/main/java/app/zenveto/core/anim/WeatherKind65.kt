/*
 * Lists the two weather kinds; kotlinx.serialization encodes them by constant name.
 */
package app.zenveto.core.anim

import kotlinx.serialization.Serializable

@Serializable
enum class WeatherKind65 { Rain, Snow }
