/*
 * Serializable metadata describing a stored file, including its MIME type, SHA-256 digest and byte
 * size.
 */
package app.zenveto.core.doc

import kotlinx.serialization.Serializable

@Serializable
data class Asset(
    val id: String,
    val mime: String,
    val sha256: String,
    val bytes: Long,
    val fileName: String,
)
