package app.zenveto.studio.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.zenveto.core.audio.Pcm
import app.zenveto.core.audio.Sound
import app.zenveto.core.doc.AudioClip
import app.zenveto.core.doc.CanvasPreset
import app.zenveto.core.doc.FrameSequenceNode
import app.zenveto.core.doc.allNodes
import app.zenveto.core.history.History
import app.zenveto.core.path.Refusal
import app.zenveto.studio.R
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class EditorViewModel(application: Application) : AndroidViewModel(application) {

    private var gesture: Gesture? = null

    private var messageSeq = 0

    private var messageUndoAction: (() -> Unit)? = null

    private var platform: Platform? = null

    private var history = History(doc)

    fun showMessage(res: Int, vararg args: Any) =
        post(res, args.toList(), null)

    /**
     * Announced changes offer the history undo from the status line.
     */
    fun announce(res: Int) = post(res, emptyList()) { undo() }

    private fun post(res: Int, args: List<Any>, undoAction: (() -> Unit)?) {
        message = res; messageArgs = args
        messageUndo = undoAction != null
        messageUndoAction = undoAction
        // Each post takes a new sequence number, so an older message's timer finds a mismatch and
        // leaves the newer message alone.
        messageSeq++
        val s = messageSeq
        // Messages expire after a few seconds; an expiring one also drops its undo.
        viewModelScope.launch {
            delay(3000)
            if (messageSeq == s) {
                message = null
                messageUndoAction = null
            }
        }
    }

    fun dismissMessage() { message = null }

    /** The status line's undo: runs the action the current message was posted with. */
    fun undoFromMessage() {
        val a = messageUndoAction
        // The message is cleared before the action runs, so a message the action posts itself is
        // not wiped.
        message = null; messageUndoAction = null
        a?.invoke()
    }

    fun showRefusal(r: Refusal) {
        showMessage(
            when (r) {
                Refusal.NotEligible -> R.string.combine_animated
                Refusal.SameParentRequired -> R.string.combine_same_group
                Refusal.OpenShapeCannotFill -> R.string.combine_open_shape
                Refusal.EmptyResult -> R.string.empty_result
                Refusal.UsedAsMotionRoute -> R.string.route_used
                Refusal.Locked -> R.string.locked_msg
                else -> R.string.combine_needs_two
            },
        )
    }

    /** Start a fresh square drawing. */
    fun newDrawing() = newProject("Drawing", CanvasPreset.Square)

    fun toolsFor(m: Mode): List<Tool> = when (m) {
        Mode.Create -> listOf(Tool.Outline, Tool.Pen, Tool.Construct, Tool.Shapes)
        Mode.Edit -> listOf(Tool.Combine, Tool.Arrange)
        Mode.Animate -> listOf(Tool.Motion, Tool.Keys, Tool.Frames, Tool.Sound)
    }

    fun switchMode(m: Mode) {
        cancelPointInsertion()
        cancelPathCut()
        if (penDraft != null) finishPen(close = false)
        // Drop any half-done transaction before leaving the mode.
        if (history.inTransaction) {
            history.cancel()
            refresh()
        }
        overlap = emptyList(); joinFrom = null
        mode = m
        if (m != Mode.Animate) editingKeyShape = false
        // Select and Points work in every mode; any other tool must belong to the new mode.
        if (tool != Tool.Select && tool != Tool.Points && tool !in toolsFor(m)) tool = Tool.Select
        if (m != Mode.Animate) playing = false
    }

    fun chooseTool(t: Tool) {
        cancelPointInsertion()
        cancelPathCut()
        // Switching away from the pen finishes its draft.
        if (penDraft != null && t != Tool.Pen) finishPen(close = false)
        if (history.inTransaction) {
            history.cancel()
            refresh()
        }
        tool = t
        if (t != Tool.Points) editingKeyShape = false
        inspectorCollapsed = false
        if (t != Tool.Points) activeAnchors = emptySet()
        overlap = emptyList()
        joinFrom = null
        // Frames with nothing selected picks the first frame sequence in the document.
        if (t == Tool.Frames && selectedFrames() == null) {
            allNodes(doc).filterIsInstance<FrameSequenceNode>().firstOrNull()?.let {
                selection = listOf(it.id)
            }
        }
        if (panel == Panel.Menu) panel = Panel.None
    }

    fun activateDrawingTool(t: Tool) {
        playing = false
        // In Animate, Select or Points outside key-shape editing moves to Edit.
        if (mode == Mode.Animate && !editingKeyShape && (t == Tool.Select || t == Tool.Points)) {
            switchMode(Mode.Edit)
        }
        // Tapping the active tool again opens its panel.
        if (t == tool) {
            openMore()
            return
        }
        // Tools found in neither the Create nor the Edit list keep the current mode.
        if (t in toolsFor(Mode.Create)) {
            switchMode(Mode.Create)
        } else if (t in toolsFor(Mode.Edit)) {
            switchMode(Mode.Edit)
        }
        chooseTool(t)
    }

    fun openMore() {
        // A collapsed inspector always opens the panel; an open tool panel toggles closed.
        panel = if (!inspectorCollapsed && panel == Panel.Tool) Panel.None else Panel.Tool
        inspectorCollapsed = false
    }

    fun collapseInspector() {
        panel = Panel.None
        inspectorCollapsed = true
    }

    /** Closes one layer per press; returns false when the gallery has nothing left to close. */
    fun back(): Boolean {
        // The first matching branch wins, so the order sets which layer a press closes first.
        when {
            lessonDemo != null -> lessonDemo = null
            dialog != null -> dialog = null
            // A running export is not dismissed by back, but the press still counts as handled.
            export != null -> if (export !is ExportState.Running) export = null
            screen == Screen.Gallery && learningOpen -> learningOpen = false
            screen == Screen.Gallery -> return false
            pointInsertionArmed -> cancelPointInsertion()
            pathCut != null -> cancelPathCut()
            panel != Panel.None -> panel = Panel.None
            !focus && inPicoLesson && lessonExpanded -> lessonExpanded = false
            penDraft != null -> finishPen(close = false)
            joinFrom != null -> joinFrom = null
            overlap.isNotEmpty() -> overlap = emptyList()
            focus -> focus = false
            pivotMode -> togglePivot()
            activeAnchors.isNotEmpty() -> activeAnchors = emptySet()
            tool == Tool.Points -> tool = Tool.Select
            entered != null -> {
                selection = listOf(entered!!)
                entered = null
            }
            selection.isNotEmpty() -> selection = emptyList()
            else -> closeProject()
        }
        return true
    }

    fun canGoBack(): Boolean =
        dialog != null || export != null || learningOpen || screen == Screen.Editor

    fun enterGroup(id: String) {
        entered = id
        selection = emptyList()
    }

    fun exitGroup() {
        entered?.let { selection = listOf(it) }
        entered = null
    }

    fun togglePlay() {
        // Playing from the end starts over.
        if (!playing && timeUs >= doc.animation.durationUs) timeUs = 0L
        playing = !playing
    }

    fun canStartPreviewPlayback(): Boolean =
        screen == Screen.Editor && gesture == null && !history.inTransaction && penDraft == null &&
            pathCut == null && dialog == null && export == null

    fun togglePreviewPlayback() {
        if (playing) {
            playing = false
            return
        }
        // Stopping is always allowed; starting needs a clear editor.
        if (!canStartPreviewPlayback()) return
        switchMode(Mode.Animate)
        panel = Panel.None
        togglePlay()
    }

    fun canStopPreviewPlayback(): Boolean =
        (playing || canStartPreviewPlayback()) && (playing || timeUs > 0L)

    fun stopPreviewPlayback() {
        if (!canStopPreviewPlayback()) return
        playing = false
        seek(0L)
    }

    fun beginTimelineInteraction() {
        playing = false
    }

    fun seekFromTimeline(time: Long) {
        beginTimelineInteraction()
        seek(time)
    }

    fun openAnimationKeys() {
        if (!canStartPreviewPlayback()) return
        playing = false
        switchMode(Mode.Animate)
        chooseTool(Tool.Keys)
        panel = Panel.Tool
    }

    fun advance(deltaUs: Long) {
        if (!playing || deltaUs <= 0L) return
        // Clamping to at least 1 keeps the modulo and the range valid for a zero-length animation.
        val d = doc.animation.durationUs.coerceAtLeast(1L)
        val raw = platform?.soundPositionUs()?.coerceIn(0L, d)
        // The sound's position leads while it is short of the end; near the end time wraps instead.
        val heard = raw?.takeIf { it < d - deltaUs.coerceAtLeast(1L) }
        // With no sound position, time advances by the frame delta alone. For example, 995,000 +
        // 16,000 gives 1,011,000, which wraps to 11,000.
        val ahead = if (raw != null && heard == null) d else timeUs + deltaUs
        val next = heard ?: (ahead % d)
        val wrapped = heard == null && ahead >= d
        timeUs = next
        // Wrapping restarts the sound so audio and time begin the loop together.
        if (wrapped) startSound()
    }

    fun seek(us: Long) {
        // A live gesture is cancelled before time moves.
        if (gesture != null) cancelGesture() else endLive()
        timeUs = us.coerceIn(0L, doc.animation.durationUs)
        // While playing, sound restarts at the new position.
        if (playing) startSound()
    }

    fun pauseForBackground() {
        cancelPointInsertion()
        playing = false
    }

    var activeClip by mutableStateOf<String?>(null)

    var soundBusy by mutableStateOf(false)
        internal set

    /**
     * Decoding writes from an IO thread while the UI reads, hence a concurrent map keyed by asset
     * id.
     */
    private val decoded = ConcurrentHashMap<String, Pcm>()

    /** The active clip, or the first one when none is active. */
    fun clip(): AudioClip? =
        doc.audio.firstOrNull { it.id == activeClip } ?: doc.audio.firstOrNull()

    fun soundReady(c: AudioClip): Boolean = decoded.containsKey(c.assetId)

    fun soundFor(c: AudioClip): Pcm? = decoded[c.assetId]

    private fun loadSounds() {
        val p = platform ?: return
        // The document is captured once, so a later swap does not change which clips this load
        // walks.
        val d = doc
        viewModelScope.launch(Dispatchers.IO) {
            soundBusy = true
            try {
                for (c in d.audio) {
                    if (decoded.containsKey(c.assetId)) continue
                    // Unreadable or undecodable assets are skipped and stay not ready.
                    val bytes = p.readAsset(c.assetId) ?: continue
                    Sound.decode(bytes)?.let { decoded[c.assetId] = it }
                }
            } finally {
                // Always runs, so the busy flag clears and observers are told of new decodes even
                // after a failure.
                soundBusy = false
                soundTick++
            }
        }
    }

    var soundTick by mutableStateOf(0)
        internal set

    fun pickSound(replace: Boolean) {
        // Replacing with no clip passes null, the same as adding.
        platform?.pickSound(if (replace) clip()?.id else null)
    }
}
