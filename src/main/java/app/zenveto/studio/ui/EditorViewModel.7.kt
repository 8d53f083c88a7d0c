package app.zenveto.studio.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import app.zenveto.core.anim.AnimProperty
import app.zenveto.core.anim.Blend
import app.zenveto.core.anim.Easing
import app.zenveto.core.anim.EasingKind
import app.zenveto.core.anim.Evaluator
import app.zenveto.core.anim.Keys
import app.zenveto.core.anim.Purpose
import app.zenveto.core.doc.Document
import app.zenveto.core.doc.Edits
import app.zenveto.core.doc.PathNode
import app.zenveto.core.doc.Tree
import app.zenveto.core.doc.find
import app.zenveto.core.geom.Affine
import app.zenveto.core.geom.Rect
import app.zenveto.core.geom.Transform
import app.zenveto.core.geom.Vec2
import app.zenveto.core.history.History
import app.zenveto.core.path.PathGeometry
import app.zenveto.core.path.Pen
import app.zenveto.core.select.Selection

class EditorViewModel(application: Application) : AndroidViewModel(application) {

    private var history: History
    private val evaluator: Evaluator

    private var gesture: Gesture? = null

    private val liveBuffer: SnapshotStateList<Vec2> = mutableStateListOf()

    fun cancelGesture() {
        // Pen and pivot undo read the current gesture, so they must run before gesture is cleared.
        pathCut = pathCut?.copy(drag = null, hover = null, preview = null)
        (gesture as? Gesture.PenPull)?.let { if (it.placed) penDraft = penDraft?.let(Pen::removeLast) }
        (gesture as? Gesture.Pivot)?.let { pivotAt = it.before }
        lassoPoints = emptyList()
        snapGuides = emptyList()
        // Rolls back the open edit and refreshes so the canvas shows the restored document.
        if (history.inTransaction) {
            history.cancel()
            refresh()
        }
        gesture = null
        liveBuffer.clear()
        marquee = null
        shapePreview = null
    }

    // While set, Points-tool edits in Animate mode are recorded as keys
    var editingKeyShape by mutableStateOf(false)
        private set

    // Edits become keyframes with the Keys tool, or with the Points tool
    // while reshaping a key in Animate mode
    val recording: Boolean get() = tool == Tool.Keys || (mode == Mode.Animate && tool == Tool.Points && editingKeyShape)

    // Apply a world-space transform to the nodes, or record it as a keyframe while recording
    private fun worldEdit(d: Document, ids: List<String>, m: Affine): Document =
        if (recording) {
            Keys.record(d, evaluator, ids, timeUs, m)
        } else {
            Edits.transformWorld(d, ids, m)
        }

    // Record the key target's pose as a keyframe at the playhead (or at the key under it)
    fun addKey() {
        val id = keyTarget() ?: return
        playing = false
        // Reuses the time of a key within half a frame, so the new key replaces it instead of
        // sitting next to it.
        val t = keyAtPlayhead() ?: timeUs
        seek(t)
        commit("Add key") { d -> Keys.snapshot(d, evaluator, id, t) }
    }

    // Focus a keyframe: select its node, switch to the Keys tool and jump there
    fun selectKey(id: String, t: Long) {
        find(doc, id) ?: return
        playing = false
        switchMode(Mode.Animate)
        chooseTool(Tool.Keys)
        selectOnly(id)
        seek(t)
        setPanel(Panel.Tool)
    }

    // Open the Points editor on the animated path to reshape its keys
    fun editKeyShape() {
        val id = keyTarget() ?: return
        val path = find(doc, id) as? PathNode ?: return
        // Locked paths keep the Points editor closed and editingKeyShape unchanged.
        if (Tree.isLocked(doc.nodes, path.id)) return
        playing = false
        chooseTool(Tool.Points)
        editingKeyShape = true
        setPanel(Panel.Tool)
    }

    // The pose the selection animates to at the playhead (parent's space,
    // from the evaluated scene). Track wins over the stored transform.
    fun keyPose(): Transform? {
        val id = keyTarget() ?: return null
        val node = find(doc, id) ?: return null
        val cur = scene()
        val world = cur.world[id] ?: return null
        // Without ancestors the node's parent space is world space.
        val parentWorld = Tree.ancestors(doc.nodes, id)?.lastOrNull()?.let { cur.world[it.id] }
            ?: Affine.IDENTITY
        // A parent with no inverse, for example one scaled to zero, gives no pose.
        if (!parentWorld.isInvertible) return null
        var pose = Transform.fromMatrix(parentWorld.inverse() * world, node.transform.pivot)
        // A replacing rotation track gives the rotation, unless the node orients to a path
        val rotTrack = doc.animation.tracks.find {
            it.targetId == id && it.property == AnimProperty.Rotation && it.blend == Blend.Replace
        }
        val live = rotTrack?.valueAt(timeUs)
        // A path attachment with orientToPath drives rotation, so the track value is ignored.
        if (live == null || doc.animation.attachments.any { it.targetId == id && it.orientToPath }) return pose

        return pose.copy(rotation = live)
    }

    // Set one numeric pose field on the key at the playhead
    fun setKeyValue(property: AnimProperty, value: Double, live: Boolean = false) {
        val id = keyTarget() ?: return
        // NaN and infinite input is dropped without touching the document.
        if (!value.isFinite()) return
        playing = false
        change(live, "Key property") { d ->
            Keys.setValue(d, evaluator, id, property, timeUs, value)
        }
    }

    // The one object keys can target: the single selected id
    fun keyTarget(): String? = selection.singleOrNull()

    fun keyTimes(id: String? = keyTarget()): List<Long> =
        id?.let { Keys.timesFor(doc, it) } ?: emptyList()

    // A key under the playhead (within half a frame), if any
    fun keyAtPlayhead(): Long? {
        // Half a frame in microseconds, with integer division; at 24 fps that is 20833.
        val tol = 500_000L / doc.animation.fps
        return keyTimes().minByOrNull { kotlin.math.abs(it - timeUs) }
            ?.takeIf { kotlin.math.abs(it - timeUs) <= tol }
    }

    fun deleteKeyAtPlayhead() {
        val id = keyTarget() ?: return
        if (Tree.isLocked(doc.nodes, id)) return
        val t = keyAtPlayhead() ?: return
        commit("Delete key") { d -> Keys.removeAt(d, id, t) }
    }

    // Easing of the key at the playhead (null without a key there)
    fun keyEasing(): EasingKind? {
        val id = keyTarget() ?: return null
        val t = keyAtPlayhead() ?: return null
        return Keys.easingAt(doc, id, t)?.kind
    }

    fun setKeyEasing(kind: EasingKind) {
        val id = keyTarget() ?: return
        if (Tree.isLocked(doc.nodes, id)) return
        val t = keyAtPlayhead() ?: return
        commit("Key easing") { d -> Keys.setEasingAt(d, id, t, Easing(kind)) }
    }

    // Move one keyframe on the timeline, snapped to the frame grid
    fun moveKeys(id: String, fromUs: Long, toUs: Long) {
        if (Tree.isLocked(doc.nodes, id)) return
        // Rounds to the nearest frame, then clamps to [0, duration]. At 24 fps a frame is about
        // 41666.67 µs, so toUs = 100000 becomes frame 2, which is 83333.
        val q = (1_000_000.0 / doc.animation.fps).let { (Math.round(toUs / it) * it).toLong() }
            .coerceIn(0L, doc.animation.durationUs)
        // A drop that lands on the key's own frame commits nothing and adds no history entry.
        if (q == fromUs) return
        commit("Move key") { d -> Keys.moveAt(d, id, fromUs, q) }
        // Seek runs after the commit so the playhead lands on the key's quantized time.
        seek(q) // follow the key
    }

    // Jump the playhead to the next/previous key of the target
    fun jumpToKey(forward: Boolean) {
        val times = keyTimes()
        (if (forward) times.firstOrNull { it > timeUs } else times.lastOrNull { it < timeUs })?.let { seek(it) }
    }

    // Onion skin: the selected object's poses at other times, sampled across the animation
    private var ghostCache: Triple<Document, String, List<PathGeometry>>? = null
    var ghosts by mutableStateOf(false)

    fun ghostPoses(): List<PathGeometry> {
        if (!ghosts || mode != Mode.Animate || playing) return emptyList()
        val id = selection.singleOrNull() ?: return emptyList()
        val topId = topLevelOf(id)
        val d = doc
        val cached = ghostCache
        // Cached by Document identity and id, so any edit that produces a new Document recomputes
        // the ghosts.
        if (cached != null && cached.first === d && cached.second == id) return cached.third
        // Only meaningful once you animate it
        val animated = d.animation.attachments.any { it.targetId == id || it.targetId == topId } ||
            d.animation.tracks.any { it.targetId == id && it.property in Keys.POSE }
        val result =
            if (!animated) {
                emptyList()
            } else {
                val node = find(d, id)
                val nodeIds = if (node != null) Tree.walk(listOf(node)).map { it.id }.toSet() else emptySet()

                // Five samples spread over the duration, this object's subtree only
                (1..5).flatMap { k ->
                    val t = d.animation.durationUs * k / 6
                    evaluator.evaluate(d, t, Purpose.Editor).items
                        .filter { it.nodeId in nodeIds }
                        .mapNotNull { it.geometry }
                }
            }
        ghostCache = Triple(d, id, result)
        return result
    }

    // Move the current cel one step later or earlier
    fun moveFrame(later: Boolean) {
        val seq = selectedFrames() ?: return
        val i = currentFrameIndex(seq)
        val to = if (later) i + 1 else i - 1
        // Moving past either end does nothing.
        if (to < 0 || to >= seq.frames.size) return
        commit("Move frame") { d -> Edits.moveFrame(d, seq.id, i, to) }
        // The cel keeps showing: the playhead follows the move
        val same = selectedFrames() ?: return
        val newStart = same.frames.take(to).fold(0L) { acc, f -> acc + f.hold.coerceAtLeast(1) }
        // A zero hold counts as one step. With holds [2,1,3], to = 2 and 12 fps, newStart is 3
        // steps, so the seek is 250000 µs past startUs. The extra microsecond puts the playhead
        // inside the moved cel, just past its start.
        seek(same.startUs + (newStart * 1_000_000.0 / seq.fps).toLong() + 1)
    }

    fun changeHold(delta: Int) {
        val seq = selectedFrames() ?: return
        val i = currentFrameIndex(seq)
        // Hold stays between 1 and 24 steps.
        val hold = (seq.frames[i].hold + delta).coerceIn(1, 24)
        commit("Hold") { d -> Edits.setHold(d, seq.id, i, hold) }
    }

    // The selection's overall world bounds
    fun selectionBounds(): Rect {
        var u = Rect.EMPTY
        // With nothing selected this returns Rect.EMPTY. A null union keeps the bounds so far.
        for (id in selection) find(doc, id)?.let { u = u.union(Selection.boundsOf(scene(), it)) ?: u }
        return u
    }

}
