/*
 * Holds one 2D puppet parameter as an immutable, serializable record: value range, default and
 * current value, source, keyforms, plus grouping, link and behaviour flags.
 */
package app.zenveto.core.doc

import kotlinx.serialization.Serializable

/**
 * Only id and name lack defaults, so serialized input may omit every other field and decoding
 * fills in these defaults.
 */
@Serializable
data class PuppetParameter2D(
    val id: String,
    val name: String,
    val min: Float = -1f,
    val max: Float = 1f,
    val defaultValue: Float = 0f,
    val value: Float = 0f,
    val source: PuppetParameterSource2D = PuppetParameterSource2D.Manual,
    val keyforms: List<PuppetKeyform2D> = emptyList(),
    val folder: String = "",
    val bookmark: Boolean = false,
    val linkedTo: String? = null,
    val repeat: Boolean = false,
    val smooth: Boolean = false,
    val blendShape: Boolean = false,
)
