/*
 * Lists the ways a puppet value can move between keyframes.
 */
package app.zenveto.core.doc

import kotlinx.serialization.Serializable

@Serializable
enum class PuppetInterpolation2D { Linear, Ease, Step, InverseStep }
