package app.zenveto.core.doc

import app.zenveto.core.anim.Animation
import kotlinx.serialization.Serializable

/**
 * Zenveto's native project document: the drawn shapes, the animation, the
 * audio and the assets of a project.
 *
 * The document is pure data. It never touches Android types.
 */
@Serializable
data class Document(
    val format: String = FORMAT,
    val formatVersion: Int = FORMAT_VERSION,
    val id: String,
    val name: String,
    val intent: ProjectIntent = ProjectIntent.Drawing,
    /** The exportable region of the canvas. */
    val artboard: Artboard = Artboard(),
    /** Every object on the canvas. */
    val nodes: List<SceneNode> = emptyList(),
    val animation: Animation = Animation(),
    val audio: List<AudioClip> = emptyList(),
    /** Imported images and backdrops. */
    val assets: List<Asset> = emptyList(),
    /** Allocator for node ids, stored with the document. */
    val nextId: Long = 1,
) {
    companion object {
        /**
         * Default for the format field, so every document built in code carries this marker.
         */
        const val FORMAT = "zenveto-project"
        /**
         * New documents take this as their formatVersion default, while a deserialized document
         * keeps whatever version it was saved with, so the two can differ.
         */
        const val FORMAT_VERSION = 2
    }
}
