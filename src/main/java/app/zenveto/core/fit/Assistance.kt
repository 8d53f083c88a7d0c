/*
 * Serializable enum naming the three assistance levels that cleanup options select among.
 */
package app.zenveto.core.fit

import kotlinx.serialization.Serializable

@Serializable
enum class Assistance { Off, GentleCleanup, ShapeRecognition }
