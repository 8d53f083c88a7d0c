/*
 * A labelled start-to-end span; keys default to empty, key target and sound to null.
 */
package app.zenveto.studio.ui

import app.zenveto.core.doc.AudioClip

private data class Lane(
    val label: String,
    val startUs: Long,
    val endUs: Long,
    val frames: Boolean,
    val keys: List<Long> = emptyList(),
    val keyTarget: String? = null,
    val sound: AudioClip? = null,
)
