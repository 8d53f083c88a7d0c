package app.zenveto.core.anim

import app.zenveto.core.doc.Document
import app.zenveto.core.doc.Edits
import app.zenveto.core.doc.PathNode
import app.zenveto.core.doc.Tree
import app.zenveto.core.doc.find
import app.zenveto.core.geom.Affine
import app.zenveto.core.geom.Transform
import app.zenveto.core.path.PathGeometry

// The editor's key edits: a whole pose, one property, or a shape, each written at one time.

/** The pose of [id] at [timeUs] in its parent's space, or null when it has none. */
private fun poseAt(doc: Document, evaluator: Evaluator, id: String, timeUs: Long): Transform? {
    val node = doc.find(id) ?: return null
    val scene = evaluator.evaluate(doc, timeUs)
    val world = scene.world[id] ?: return null
    val parentId = Tree.ancestors(doc.nodes, id)?.lastOrNull()?.id
    val pw = parentId?.let { scene.world[it] } ?: Affine.IDENTITY
    if (!pw.isInvertible) return null
    return Transform.fromMatrix(pw.inverse() * world, node.transform.pivot)
}

private fun trackOf(doc: Document, id: String, property: AnimProperty) =
    doc.animation.tracks.firstOrNull { it.targetId == id && it.property == property && it.blend == Blend.Replace }

/** Writes [value] at [timeUs], keeping the easing of a key already there. */
private fun put(doc: Document, id: String, property: AnimProperty, timeUs: Long, value: Double): Document {
    val easing = trackOf(doc, id, property)?.keys?.firstOrNull { it.timeUs == timeUs }?.easing ?: Easing.LINEAR
    return Edits.setKey(doc, id, property, timeUs, value, easing)
}

/** The current value of [property] of [id] at [timeUs], as keys store it. */
private fun valueAt(doc: Document, evaluator: Evaluator, id: String, property: AnimProperty, timeUs: Long): Double? {
    trackOf(doc, id, property)?.valueAt(timeUs)?.let { return it }
    return when (property) {
        AnimProperty.PositionX -> poseAt(doc, evaluator, id, timeUs)?.tx
        AnimProperty.PositionY -> poseAt(doc, evaluator, id, timeUs)?.ty
        AnimProperty.Rotation -> poseAt(doc, evaluator, id, timeUs)?.rotation
        AnimProperty.ScaleX -> poseAt(doc, evaluator, id, timeUs)?.sx
        AnimProperty.ScaleY -> poseAt(doc, evaluator, id, timeUs)?.sy
        AnimProperty.Opacity -> doc.find(id)?.opacity
        AnimProperty.FillColor, AnimProperty.StrokeColor -> {
            val style = evaluator.evaluate(doc, timeUs).items.firstOrNull { it.nodeId == id }?.style
            (if (property == AnimProperty.FillColor) style?.fill else style?.stroke)?.argb?.toDouble()
        }
        else -> null
    }
}

/**
 * Keys the whole pose of [id] (position, rotation, scale) as it is at [timeUs]. A rotation
 * track's own value is kept, so a wound angle is not folded back.
 */
fun Keys.snapshot(doc: Document, evaluator: Evaluator, id: String, timeUs: Long): Document {
    if (Tree.isLocked(doc.nodes, id)) return doc
    val pose = poseAt(doc, evaluator, id, timeUs) ?: return doc
    val rotation = trackOf(doc, id, AnimProperty.Rotation)?.valueAt(timeUs) ?: pose.rotation
    return listOf(
        AnimProperty.PositionX to pose.tx,
        AnimProperty.PositionY to pose.ty,
        AnimProperty.Rotation to rotation,
        AnimProperty.ScaleX to pose.sx,
        AnimProperty.ScaleY to pose.sy,
    ).fold(doc) { d, (property, v) -> put(d, id, property, timeUs, v) }
}

/**
 * Keys one property of [id] at [timeUs]. A new track that starts after 0 first gets the
 * current value at 0, so the object does not jump before its first key.
 */
fun Keys.setValue(
    doc: Document, evaluator: Evaluator, id: String, property: AnimProperty, timeUs: Long, value: Double,
): Document {
    if (doc.find(id) == null || Tree.isLocked(doc.nodes, id)) return doc
    var d = doc
    if (trackOf(doc, id, property) == null && timeUs > 0) {
        valueAt(doc, evaluator, id, property, timeUs)?.let { d = put(d, id, property, 0, it) }
    }
    return put(d, id, property, timeUs, value)
}

/** The path's geometry at [timeUs]: its shape keys where it has them, else its own. */
fun Keys.geometryAt(doc: Document, node: PathNode, timeUs: Long): PathGeometry =
    doc.animation.shapes.firstOrNull { it.targetId == node.id }?.valueAt(timeUs) ?: node.geometry

/**
 * Keys [geometry] as the shape of path [nodeId] at [timeUs]. A new shape track that starts
 * after 0 first keys the path's own geometry at 0.
 */
fun Keys.setShape(doc: Document, nodeId: String, timeUs: Long, geometry: PathGeometry): Document {
    val node = doc.find(nodeId) as? PathNode ?: return doc
    val track = doc.animation.shapes.firstOrNull { it.targetId == nodeId }
    val keys = track?.keys ?: if (timeUs > 0) listOf(ShapeKey(0, node.geometry)) else emptyList()
    val easing = keys.firstOrNull { it.timeUs == timeUs }?.easing ?: Easing.LINEAR
    val next = ShapeTrack(nodeId, (keys.filterNot { it.timeUs == timeUs } + ShapeKey(timeUs, geometry, easing)).sortedBy { it.timeUs })
    val shapes = if (track == null) doc.animation.shapes + next
    else doc.animation.shapes.map { if (it === track) next else it }
    return doc.copy(animation = doc.animation.copy(shapes = shapes))
}
