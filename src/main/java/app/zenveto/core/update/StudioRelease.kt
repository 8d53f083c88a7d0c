package app.zenveto.core.update

import kotlinx.serialization.Serializable

/**
 * One published build in the release manifest: which package and SDKs it serves, its channel
 * ("stable" or a beta channel), where to download it, and the size and SHA-256 the file must have.
 */
@Serializable
data class StudioRelease(
    val packageName: String,
    val version: String,
    val build: Int,
    val channel: String,
    val minSdk: Int,
    val url: String,
    val bytes: Long,
    val sha256: String,
)
