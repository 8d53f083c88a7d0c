package app.zenveto.studio.ui

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import app.zenveto.core.anim.Evaluator
import app.zenveto.core.bool.BooleanOp
import app.zenveto.core.doc.Document
import app.zenveto.core.doc.GroupNode
import app.zenveto.core.doc.Tree
import app.zenveto.core.doc.find
import app.zenveto.core.fit.Assistance
import app.zenveto.core.geom.Rect
import app.zenveto.core.geom.Vec2
import app.zenveto.core.learn.Adventure
import app.zenveto.core.learn.AtlasEpisodeOne
import app.zenveto.core.path.Contour
import app.zenveto.core.select.Snapping

/**
 * Each property below reads and writes a Compose MutableState, so UI code that reads it recomposes
 * when it changes. Properties with private setters can only be changed through this class's own
 * methods.
 */
class EditorViewModel(application: Application) : AndroidViewModel(application) {

    // ---------------- document + tree -------------------------------------

    private var platform: Platform? = null

    val evaluator: Evaluator

    private val docState: MutableState<Document>
    private val modeState: MutableState<Mode>
    private val toolState: MutableState<Tool>
    private val selectionState: MutableState<List<String>>

    // ---------------- editor state (UI observes) --------------------------

    private val enteredState: MutableState<String?>
    private val pointInsertionArmedState: MutableState<Boolean>
    private val activeAnchorsState: MutableState<Set<String>>
    private val panelState: MutableState<Panel>
    private val inspectorCollapsedState: MutableState<Boolean>
    private val layersVisibleState: MutableState<Boolean>
    private val timeUsState: MutableState<Long>
    private val playingStateState: MutableState<Boolean>
    private val focusState: MutableState<Boolean>
    private val viewportState: MutableState<Viewport>
    private val fingerDrawingState: MutableState<Boolean>
    private val assistanceState: MutableState<Assistance>
    private val colorState: MutableState<Long>
    private val fillShapesState: MutableState<Boolean>
    private val shapeKindState: MutableState<ShapeKind>
    private val combineOpState: MutableState<BooleanOp>
    private val constructWidthState: MutableState<Double>
    private val onionSkinState: MutableState<Boolean>
    private val compareIdState: MutableState<String?>
    private val messageState: MutableState<Int?>
    private val canUndoState: MutableState<Boolean>
    private val canRedoState: MutableState<Boolean>

    // ---------------- live interaction (runtime-only, never committed) ------

    private val liveBuffer: SnapshotStateList<Vec2>
    private val liveStrokeIdState: MutableState<Long>
    private val marqueeState: MutableState<Rect?>
    private val shapePreviewState: MutableState<Contour?>
    private val penDraftState: MutableState<Contour?>
    private val lassoPointsState: MutableState<List<Vec2>>
    private val selectShapeState: MutableState<SelectShape>
    private val overlapState: MutableState<List<String>>
    private val snapGuidesState: MutableState<List<Snapping.Guide>>
    private val snapState: MutableState<Boolean>
    private val pivotModeState: MutableState<Boolean>
    private val pivotAtState: MutableState<Pair<List<String>, Vec2>?>
    private val paintTargetState: MutableState<PaintTarget>
    private val outlineColorState: MutableState<Long>

    /** Switches to the current lesson step's tool and, in the first Atlas adventure,
     * enters and selects the nodes that step works on. */
    fun lessonTool() {
        // This throws if the lesson step is outside the lessons list.
        val name = lessons[lessonProgress.step].tool
        // valueOf throws IllegalArgumentException when the lesson's tool name matches no Tool
        // constant.
        val target = Tool.valueOf(name)
        switchMode(
            when {
                // The mode is derived from the tool: motion-type tools go to Animate, point and
                // arrangement tools to Edit, and everything else to Create.
                listOf(Tool.Motion, Tool.Keys, Tool.Frames, Tool.Sound).contains(target) -> Mode.Animate
                listOf(Tool.Points, Tool.Combine, Tool.Arrange, Tool.Select).contains(target) -> Mode.Edit
                else -> Mode.Create
            }
        )
        // The mode is switched first, then the tool is chosen inside that mode.
        chooseTool(target)
        if (adventure == Adventure.AtlasOne && inPicoLesson) {
            // Only steps 5 and 6 have a two-node pair. For any other step the list is empty, so
            // usable is false.
            val pair = when (lessonProgress.step) {
                5 -> listOf("atlas1-disk", "atlas1-cutter")
                6 -> listOf("atlas1-seal-diamond", "atlas1-seal-star")
                else -> emptyList()
            }
            // If the compass is missing or is not a GroupNode, the list is empty and no pair can
            // qualify.
            val direct = (doc.find("atlas1-compass") as? GroupNode)?.children?.map { it.id } ?: emptyList()
            // the step's pair is only used when every id is a visible, unlocked direct child of the compass
            val usable = pair.isNotEmpty() && pair.all {
                direct.contains(it) && !Tree.isLocked(doc.nodes, it) && !Tree.isHidden(doc.nodes, it)
            }
            // This is the fallback single target. It is null when the step has none, and then
            // entry and selection are left as they were.
            val id = AtlasEpisodeOne.target(lessonProgress.step)
            if (usable) {
                entered = "atlas1-compass"
                selection = pair
                // The pair case clears anchors left over from an earlier point edit.
                activeAnchors = emptySet()
            } else if (id != null && doc.find(id) != null
                && !Tree.isLocked(doc.nodes, id)
                && !Tree.isHidden(doc.nodes, id)
            ) {
                // A nested target is entered through its parent group, and a top-level target
                // clears entry.
                entered = when (id) {
                    "atlas1-needle" -> "atlas1-compass"
                    "atlas1-blink" -> "atlas1-prisma"
                    else -> null
                }
                selectOnly(id)
            }
        }
        // The tool panel opens and the lesson collapses even when no node was selected.
        panel = Panel.Tool
        lessonExpanded = false
    }

    var doc: Document
        get() = docState.value
        private set(value) { docState.value = value }

    var mode: Mode
        get() = modeState.value
        private set(value) { modeState.value = value }

    var tool: Tool
        get() = toolState.value
        private set(value) { toolState.value = value }

    var selection: List<String>
        get() = selectionState.value
        private set(value) { selectionState.value = value }

    var entered: String?
        get() = enteredState.value
        private set(value) { enteredState.value = value }

    var pointInsertionArmed: Boolean
        get() = pointInsertionArmedState.value
        private set(value) { pointInsertionArmedState.value = value }

    var activeAnchors: Set<String>
        get() = activeAnchorsState.value
        private set(value) { activeAnchorsState.value = value }

    var panel: Panel
        get() = panelState.value
        set(value) { panelState.value = value }

    var inspectorCollapsed: Boolean
        get() = inspectorCollapsedState.value
        set(value) { inspectorCollapsedState.value = value }

    var layersVisible: Boolean
        get() = layersVisibleState.value
        private set(value) { layersVisibleState.value = value }

    fun openLayers() {
        layersVisible = true
        panel = Panel.Layers
    }

    fun closeLayers() {
        layersVisible = false
        // Another open panel is left alone. Only the layers panel falls back to None.
        if (panel == Panel.Layers) {
            panel = Panel.None
        }
    }

    var timeUs: Long
        get() = timeUsState.value
        set(value) { timeUsState.value = value }

    private var playingState: Boolean
        get() = playingStateState.value
        set(value) { playingStateState.value = value }

    var playing: Boolean
        get() = playingState
        internal set(v) {
            // Setting the same value is a no-op, so an already playing sound is never restarted.
            if (v == playingState) return
            playingState = v
            // When platform is null, stopping does nothing and only the flag changes.
            if (v) startSound() else platform?.stopSound()
        }

    var focus: Boolean
        get() = focusState.value
        set(value) { focusState.value = value }

    var viewport: Viewport
        get() = viewportState.value
        set(value) { viewportState.value = value }

    var fingerDrawing: Boolean
        get() = fingerDrawingState.value
        set(value) { fingerDrawingState.value = value }

    var assistance: Assistance
        get() = assistanceState.value
        set(value) { assistanceState.value = value }

    var color: Long
        get() = colorState.value
        set(value) { colorState.value = value }

    var fillShapes: Boolean
        get() = fillShapesState.value
        set(value) { fillShapesState.value = value }

    var shapeKind: ShapeKind
        get() = shapeKindState.value
        set(value) { shapeKindState.value = value }

    var combineOp: BooleanOp
        get() = combineOpState.value
        set(value) { combineOpState.value = value }

    var constructWidth: Double
        get() = constructWidthState.value
        set(value) { constructWidthState.value = value }

    var onionSkin: Boolean
        get() = onionSkinState.value
        set(value) { onionSkinState.value = value }

    var compareId: String?
        get() = compareIdState.value
        set(value) { compareIdState.value = value }

    var message: Int?
        get() = messageState.value
        internal set(value) { messageState.value = value }

    var canUndo: Boolean
        get() = canUndoState.value
        private set(value) { canUndoState.value = value }

    var canRedo: Boolean
        get() = canRedoState.value
        private set(value) { canRedoState.value = value }

    /**
     * This exposes the live snapshot list itself, not a copy, so readers see points as they are
     * added. The read-only type keeps writes inside the view model.
     */
    val livePoints: List<Vec2> get() = liveBuffer

    var liveStrokeId: Long
        get() = liveStrokeIdState.value
        private set(value) { liveStrokeIdState.value = value }

    var marquee: Rect?
        get() = marqueeState.value
        private set(value) { marqueeState.value = value }

    var shapePreview: Contour?
        get() = shapePreviewState.value
        private set(value) { shapePreviewState.value = value }

    var penDraft: Contour?
        get() = penDraftState.value
        private set(value) { penDraftState.value = value }

    var lassoPoints: List<Vec2>
        get() = lassoPointsState.value
        private set(value) { lassoPointsState.value = value }

    var selectShape: SelectShape
        get() = selectShapeState.value
        set(value) { selectShapeState.value = value }

    var overlap: List<String>
        get() = overlapState.value
        private set(value) { overlapState.value = value }

    var snapGuides: List<Snapping.Guide>
        get() = snapGuidesState.value
        private set(value) { snapGuidesState.value = value }

    var snap: Boolean
        get() = snapState.value
        set(value) { snapState.value = value }

    var pivotMode: Boolean
        get() = pivotModeState.value
        private set(value) { pivotModeState.value = value }

    /**
     * This holds the ids it applies to together with the pivot point.
     */
    private var pivotAt: Pair<List<String>, Vec2>?
        get() = pivotAtState.value
        set(value) { pivotAtState.value = value }

    var paintTarget: PaintTarget
        get() = paintTargetState.value
        set(value) { paintTargetState.value = value }

    var outlineColor: Long
        get() = outlineColorState.value
        set(value) { outlineColorState.value = value }
}
