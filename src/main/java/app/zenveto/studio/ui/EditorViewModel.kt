package app.zenveto.studio.ui

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.zenveto.core.anim.AnimProperty
import app.zenveto.core.anim.Blend
import app.zenveto.core.anim.Easing
import app.zenveto.core.anim.EasingKind
import app.zenveto.core.anim.EffectBaking
import app.zenveto.core.anim.EffectEdits
import app.zenveto.core.anim.EffectPhysics
import app.zenveto.core.anim.EvaluatedScene
import app.zenveto.core.anim.Evaluator
import app.zenveto.core.anim.Keys
import app.zenveto.core.anim.MotionCenters65
import app.zenveto.core.anim.MotionEffect
import app.zenveto.core.anim.MotionPreset
import app.zenveto.core.anim.PathAttachment
import app.zenveto.core.anim.Purpose
import app.zenveto.core.anim.RouteEditing65
import app.zenveto.core.anim.Weather65
import app.zenveto.core.anim.WeatherEffect65
import app.zenveto.core.anim.WeatherKind65
import app.zenveto.core.audio.Pcm
import app.zenveto.core.audio.Sound
import app.zenveto.core.bool.BooleanOp
import app.zenveto.core.bool.BooleanEngine
import app.zenveto.core.bool.BooleanOutcome
import app.zenveto.core.construct.Construction
import app.zenveto.core.construct.ConstructionSpec
import app.zenveto.core.construct.WidthStations
import app.zenveto.core.doc.Artboard
import app.zenveto.core.doc.AudioClip
import app.zenveto.core.doc.BooleanEditing
import app.zenveto.core.doc.BooleanNode
import app.zenveto.core.doc.CanvasEdits73
import app.zenveto.core.doc.CanvasPreset
import app.zenveto.core.doc.ComicFrames73
import app.zenveto.core.doc.ConstructionNode
import app.zenveto.core.doc.Document
import app.zenveto.core.doc.DrawingJournal69
import app.zenveto.core.doc.Edits
import app.zenveto.core.doc.Frame
import app.zenveto.core.doc.FrameSequenceNode
import app.zenveto.core.doc.GroupNode
import app.zenveto.core.doc.HomeWorkspace
import app.zenveto.core.doc.LayerBlend
import app.zenveto.core.doc.LayerCommands94
import app.zenveto.core.doc.LayerEdits72
import app.zenveto.core.doc.Paint
import app.zenveto.core.doc.PathNode
import app.zenveto.core.doc.PathOrigin
import app.zenveto.core.doc.PathRole
import app.zenveto.core.doc.Playback
import app.zenveto.core.doc.ProjectIntent
import app.zenveto.core.doc.ProjectLibrary
import app.zenveto.core.doc.RasterNode
import app.zenveto.core.doc.SceneNode
import app.zenveto.core.doc.Style
import app.zenveto.core.doc.TextSpec73
import app.zenveto.core.doc.Tree
import app.zenveto.core.doc.allNodes
import app.zenveto.core.doc.find
import app.zenveto.core.export.CancelSignal
import app.zenveto.core.export.ProjectArchive
import app.zenveto.core.fit.Assistance
import app.zenveto.core.fit.BrushFade
import app.zenveto.core.fit.BrushStabilization
import app.zenveto.core.fit.CleanupOptions
import app.zenveto.core.fit.RawStroke
import app.zenveto.core.fit.SmartShapeSettings
import app.zenveto.core.fit.StrokeCleaner
import app.zenveto.core.fit.StrokeSample
import app.zenveto.core.geom.Affine
import app.zenveto.core.geom.Rect
import app.zenveto.core.geom.Transform
import app.zenveto.core.geom.Vec2
import app.zenveto.core.history.History
import app.zenveto.core.learn.Adventure
import app.zenveto.core.learn.AtlasEpisodeOne
import app.zenveto.core.learn.LessonProgress
import app.zenveto.core.learn.LessonProgressStore
import app.zenveto.core.learn.PicoLesson
import app.zenveto.core.path.Anchor
import app.zenveto.core.path.Contour
import app.zenveto.core.path.EditResult
import app.zenveto.core.path.HandleSide
import app.zenveto.core.path.IdGen
import app.zenveto.core.path.NodeKind
import app.zenveto.core.path.PathGeometry
import app.zenveto.core.path.PathOps
import app.zenveto.core.path.Pen
import app.zenveto.core.path.Primitives
import app.zenveto.core.path.Refusal
import app.zenveto.core.sample.SampleProjects
import app.zenveto.core.select.Selection
import app.zenveto.core.select.PaintRegion
import app.zenveto.core.select.Snapping
import app.zenveto.studio.R
import app.zenveto.core.bool.Region
import app.zenveto.core.select.RegionContours73
import app.zenveto.studio.AppLanguage
import app.zenveto.core.select.Bucket76
import app.zenveto.core.doc.Liquify75
import app.zenveto.core.doc.PixelBrush74
import java.io.File
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds editor and learning state in Compose state holders, so the UI redraws whenever one of them
 * is reassigned.
 */
class EditorViewModel(app: Application) : AndroidViewModel(app) {
    /** Every drawing the user keeps. */
    val library = ProjectLibrary(File(app.filesDir, "projects")).apply {
        // Runs before the cleanup below, so whatever it brings into the library is counted when
        // deciding which image files are unused.
        migrateLegacy(File(app.filesDir, "projects/current.zenveto"))
        // Maintenance on the way in: empty the trash, and remove image files nothing
        // references.
        emptyTrash()
        removeUnusedAssets()
    }
    /**
     * Must stay declared above lessonProgress, because that initializer reads it through
     * lessonStore while the object is being constructed.
     */
    private val learningDir = File(app.filesDir, "learning")
    var adventure by mutableStateOf(Adventure.Pico)
        private set
    /**
     * A getter, so it builds a new store on every access and always points at the current
     * adventure's file and missions.
     */
    private val lessonStore get() = LessonProgressStore(File(learningDir, "${adventure.key}.json"), adventure.missionIds)
    /**
     * Loaded once here for the starting adventure. After that it changes only through
     * chooseAdventure and storeLesson.
     */
    var lessonProgress by mutableStateOf(lessonStore.load())
        private set
    val lessons: List<PicoLesson> get() = adventure.lessons
    var learningOpen by mutableStateOf(false)
    // Whether the active lesson is unfolded beside the running drawing. It opens folded.
    var lessonExpanded by mutableStateOf(false)
    /** Index of the lesson demo being played, or null when none is playing. */
    var lessonDemo by mutableStateOf<Int?>(null)
    /** Set when lesson progress or the lesson drawing could not be stored or opened. */
    var lessonError by mutableStateOf(false)
        private set

    private val evaluator = Evaluator()
    var doc by mutableStateOf(Document(id = "new", name = "Drawing"))
        private set
    var mode by mutableStateOf(Mode.Create)
        private set
    var tool by mutableStateOf(Tool.Select)
        private set
    var selection by mutableStateOf(emptyList<String>())
        private set
    var entered by mutableStateOf<String?>(null)
    var pointInsertionArmed by mutableStateOf(false)
        private set
    var activeAnchors by mutableStateOf(emptySet<String>())
        private set
    var panel by mutableStateOf(Panel.None)
    var inspectorCollapsed by mutableStateOf(false)
    var layersVisible by mutableStateOf(true)
        private set
    var timeUs by mutableStateOf(0L)
    private var playingState by mutableStateOf(false)
    var focus by mutableStateOf(false)
    var viewport by mutableStateOf(Viewport())
    var fingerDrawing by mutableStateOf(true)
    var assistance by mutableStateOf(Assistance.GentleCleanup)
    /** Stroke stabilizer and fade (StabilizerPanel), optionally set for the current brush only. */
    var stabilization by mutableStateOf(BrushStabilization())
    var brushFade by mutableStateOf(BrushFade())
    var stabilizesCurrentBrush by mutableStateOf(false); private set
    var fadesCurrentBrush by mutableStateOf(false); private set
    fun setBrushStabilizationOverride(on: Boolean) { stabilizesCurrentBrush = on }
    fun setBrushFadeOverride(on: Boolean) { fadesCurrentBrush = on }
    /** Smart shape correction at the end of a stroke (SmartShapePanel). */
    var smartShapeEnabled by mutableStateOf(false)
    var smartShapeSettings by mutableStateOf(SmartShapeSettings())
    var color by mutableStateOf(0xFFFF63B2)
    var fillShapes by mutableStateOf(true)
    var shapeKind by mutableStateOf(ShapeKind.Ellipse)
    var combineOp by mutableStateOf(BooleanOp.Union)
    var constructWidth by mutableStateOf(28.0)
    var onionSkin by mutableStateOf(true)
    /** Drawing guides over the canvas (RulersPanel, DrawingViewGuides). */
    var viewRuler by mutableStateOf(DrawingRuler.Off)
    var viewSymmetryRuler by mutableStateOf(DrawingSymmetryRuler.Off)
    var viewRulerColour by mutableStateOf(0xFF4FA3FFL)
    var viewSymmetryColour by mutableStateOf(0xFFFF63B2L)
    var compareId by mutableStateOf<String?>(null)
    /** With [compareId]: the raw stroke shows alone rather than over the cleaned path. */
    var compareRawOnly by mutableStateOf(false)
    var message by mutableStateOf<Int?>(null)
        internal set
    var canUndo by mutableStateOf(false)
        private set
    var canRedo by mutableStateOf(false)
        private set
    /** Source points captured for the stroke currently being drawn. */
    private val liveBuffer = mutableStateListOf<Vec2>()
    var liveStrokeId by mutableStateOf(0L)
        private set
    var marquee by mutableStateOf<Rect?>(null)
        private set
    var shapePreview by mutableStateOf<Contour?>(null)
        private set
    var penDraft by mutableStateOf<Contour?>(null)
        private set
    /** Ids for the anchors of the pen draft. */
    private val penIds = IdGen(1L, "pen.")
    var lassoPoints by mutableStateOf(emptyList<Vec2>())
        private set
    var selectShape by mutableStateOf(SelectShape.Box)
    /** Vector eraser, and point editing, picked in VectorActionPanel. */
    var vectorErase80 by mutableStateOf(false)
    var vectorPoints87 by mutableStateOf(false)
    var overlap by mutableStateOf(emptyList<String>())
        private set
    var snapGuides by mutableStateOf(emptyList<Snapping.Guide>())
        private set
    var snap by mutableStateOf(true)
    var pivotMode by mutableStateOf(false)
        private set
    /**
     * This holds the ids it applies to together with the pivot point.
     */
    private var pivotAt by mutableStateOf<Pair<List<String>, Vec2>?>(null)
    var paintTarget by mutableStateOf(PaintTarget.Fill)
    var outlineColor by mutableStateOf(0xFF2A2238)
    var outlineWidth by mutableStateOf(12.0)
    private var activeStation by mutableStateOf<Pair<String, Int>?>(null)
    var pathCut by mutableStateOf<PathCutSession?>(null)
    var joinFrom by mutableStateOf<String?>(null)
        private set

    // ── Library screen ───────────────────────────────────────
    var screen by mutableStateOf(Screen.Gallery)
        private set
    var projects by mutableStateOf(emptyList<ProjectLibrary.Entry>())
        private set
    var dialog by mutableStateOf<Dialog?>(null)
    private val exportDir = File(app.cacheDir, "exports")

    // The main dispatcher when one is really available (touching a missing one throws),
    // Unconfined otherwise.
    internal val ui: CoroutineContext = runCatching {
        // Calling isDispatchNeeded forces the main dispatcher to resolve here, so a missing one
        // fails inside runCatching and not later.
        Dispatchers.Main.also { it.isDispatchNeeded(EmptyCoroutineContext) }
    }.getOrDefault(Dispatchers.Unconfined)

    private var history = History(doc)

    /**
     * Runs after library is built, so the list already reflects the trash and asset cleanup.
     */
    init { projects = library.list() }

    private val saveLock = Any()
    private val saveTicket = AtomicLong()
    var saveStatus by mutableStateOf(SaveStatus.Saved)
        private set
    /** Arguments of the current message. */
    var messageArgs by mutableStateOf(emptyList<Any>())
        private set
    var messageUndo by mutableStateOf(false)
        private set
    var activeClip by mutableStateOf<String?>(null)
    var soundBusy by mutableStateOf(false)
        internal set
    /**
     * Decoding writes from an IO thread while the UI reads, hence a concurrent map keyed by asset
     * id.
     */
    internal val decoded = ConcurrentHashMap<String, Pcm>()
    var soundTick by mutableStateOf(0)
        internal set
    var export by mutableStateOf<ExportState?>(null)
    private var downAt = Vec2.ZERO
    // While set, Points-tool edits in Animate mode are recorded as keys
    var editingKeyShape by mutableStateOf(false)
        private set
    var ghosts by mutableStateOf(true)
    private val inspectorSections = mutableStateMapOf<String, Boolean>()

    private var moved = false
    private var gesture: Gesture? = null
    private var lastTap: Pair<Vec2, Int>? = null
    var platform: Platform? = null
    private var exportCancel: CancelSignal? = null
    var exportJob: Job? = null
        private set
    internal var lastExport: ExportResult? = null
    private var saveJob: Job? = null
    private var lastSaved: Document? = null
    internal var messageSeq = 0
    private var messageUndoAction: (() -> Unit)? = null
    internal var mixCache: Triple<List<AudioClip>, Long, ShortArray?>? = null
    private var sceneCache: Triple<Document, Long, EvaluatedScene>? = null
    private var ghostCache: Triple<Document, String, List<PathGeometry>>? = null

    /** True while the lesson's drawing is open in the editor. */
    val inPicoLesson: Boolean
        get() = screen == Screen.Editor && doc.id == lessonProgress.projectId

    /**
     * Switches which adventure the learning screen shows, and loads ITS progress rather
     * than reusing the current one under a new key.
     */
    fun chooseAdventure(value: Adventure) {
        // Picking the current adventure again does nothing. If the open drawing cannot be saved,
        // the switch is abandoned and the old adventure stays.
        if (value == adventure || !saveBeforeLeaving()) return
        adventure = value
        // Must come after the assignment above, since lessonStore reads adventure and would
        // otherwise reload the old file.
        lessonProgress = lessonStore.load()
        lessonDemo = null
        lessonError = false
    }

    /**
     * Writes to disk first, so in memory the progress changes only after a successful save. On
     * failure the old progress stays and lessonError is set.
     */
    private fun storeLesson(value: LessonProgress): Boolean {
        return try {
            lessonStore.save(value); lessonProgress = value; lessonError = false; true
        } catch (e: Exception) { lessonError = true; false }
    }

    /**
     * Opens the lesson's own working drawing for editing. The FIRST open creates it; every
     * later open returns the SAME document.
     */
    fun beginPico(language: String) {
        if (!saveBeforeLeaving()) return
        try {
            // Any result other than Ok makes a fresh copy of the adventure's project. The new
            // copy's id is recorded next.
            val d = when (val opened = library.load(lessonProgress.projectId)) {
                is ProjectLibrary.Opened.Ok -> opened.doc
                else -> library.addCopyOf(adventure.project(finished = false, language = language))
            }
            // If the id cannot be stored, the drawing is not shown.
            if (!storeLesson(lessonProgress.copy(projectId = d.id))) return
            show(d)
            learningOpen = false
            lessonExpanded = true
        } catch (e: Exception) { lessonError = true }
    }

    /**
     * The finished example, on request, as its own drawing. It is a copy to look at, so it
     * never touches the working drawing.
     */
    fun openPicoReference(language: String) {
        if (!saveBeforeLeaving()) return
        try {
            val d = library.addCopyOf(adventure.project(finished = true, language = language))
            show(d)
            // The reference opens ready to play in Animate mode.
            switchMode(Mode.Animate)
            learningOpen = false
        } catch (e: Exception) { lessonError = true }
    }

    /** Records the lesson as done, but only if [expectedStep] is still the current step. */
    fun confirmLesson(expectedStep: Int = lessonProgress.step) {
        // The default equals the current step, so it always passes. A caller holding an older step
        // is ignored once the step has moved, and confirming only works while the lesson drawing
        // is open.
        if (expectedStep != lessonProgress.step || !inPicoLesson) return
        if (!saveBeforeLeaving()) return
        // The lesson count is passed so confirm knows how many lessons there are.
        storeLesson(lessonProgress.confirm(lessons.size))
    }

    /** Browsed to, not necessarily finished — keeps the step honest across restarts. */
    fun visitLesson(index: Int) {
        // Out-of-range indices are ignored without setting lessonError.
        if (index in lessons.indices) storeLesson(lessonProgress.copy(step = index))
    }

    /**
     * Go to a SPECIFIC lesson: record where the child is, then bring them to the drawing.
     */
    fun openLesson(index: Int, language: String) {
        if (index !in lessons.indices || !saveBeforeLeaving()) return
        // The step is stored before the drawing opens. If storing fails, the lesson is not opened.
        if (!storeLesson(lessonProgress.copy(step = index))) return
        beginPico(language)
    }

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

    var playing: Boolean
        get() = playingState
        internal set(v) {
            // Setting the same value is a no-op, so an already playing sound is never restarted.
            if (v == playingState) return
            playingState = v
            // When platform is null, stopping does nothing and only the flag changes.
            if (v) startSound() else platform?.stopSound()
        }

    /**
     * This exposes the live snapshot list itself, not a copy, so readers see points as they are
     * added. The read-only type keeps writes inside the view model.
     */
    val livePoints: List<Vec2> get() = liveBuffer

    /**
     * Lists on the IO dispatcher. reloadProjectsNow() lists on the caller's thread.
     */
    fun refreshProjects() { viewModelScope.launch(Dispatchers.IO) { projects = library.list() } }
    fun reloadProjectsNow() { projects = library.list() }
    /** Open a saved project from the Gallery. A file that cannot be read won't open — say so. */
    fun openProject(id: String) {
        if (!saveBeforeLeaving()) return
        when (val r = library.load(id)) {
            is ProjectLibrary.Opened.Ok -> show(r.doc)
            else -> { reloadProjectsNow(); showMessage(R.string.project_unreadable) }
        }
    }

    /** Open any project value and reset every active drawing workflow that refers to old IDs. */
    internal fun show(d: Document) {
        // If this project belongs to an adventure, that adventure and its progress come back with it.
        for (a in Adventure.entries) {
            val stored = LessonProgressStore(File(learningDir, "${a.key}.json"), a.missionIds).load()
            if (stored.projectId == d.id) {
                adventure = a; lessonProgress = stored
                break
            }
        }
        lessonDemo = null
        saveJob?.cancel()   // stop the previous project's pending save
        // Bumped before the history is reset, so persist() and saved() reject a snapshot of the
        // previous project that is still in flight.
        saveTicket.incrementAndGet() // reject a snapshot still in flight from the previous project
        if (history.inTransaction) history.cancel()
        history.reset(d)
        doc = d
        // Marking the new document as saved makes the scheduleSave() reached through refresh()
        // below return early instead of writing the file straight back.
        lastSaved = doc; saveStatus = SaveStatus.Saved
        selection = emptyList(); entered = null; activeAnchors = emptySet(); inspectorSections.clear(); pointInsertionArmed = false
        timeUs = 0; playing = false
        mode = Mode.Create; tool = Tool.Select
        panel = Panel.None; inspectorCollapsed = false; layersVisible = true
        focus = false; compareId = null
        insetViewport = null; wasInset = false
        pathCut = null; penDraft = null; overlap = emptyList(); joinFrom = null
        activeStation = null
        pivotMode = false; pivotAt = null
        viewport = viewport.copy(fitted = true)
        refit()
        screen = Screen.Editor; dialog = null; export = null
        activeClip = null; refresh(); loadSounds()
    }

    /** Saves the open project, then creates and opens a new one. */
    fun newProject(
        name: String, preset: CanvasPreset,
        width: Double = preset.width, height: Double = preset.height,
    ) {
        if (!saveBeforeLeaving()) return
        // Width and height are clamped; a blank name falls back to "Drawing".
        val ab = Artboard(CanvasPreset.clamp(width), CanvasPreset.clamp(height))
        show(library.create(name.trim().ifEmpty { "Drawing" }, ab, ProjectIntent.Drawing))
    }

    /** A copy of the sample lands in the gallery every time — the original stays the original. */
    fun openSample() { if (saveBeforeLeaving()) show(library.addCopyOf(SampleProjects.cup())) }

    /** Back to the gallery, saving and leaving nothing dangling. */
    fun closeProject(): Unit {
        cancelPointInsertion()
        cancelPathCut()
        if (penDraft != null) finishPen(false)
        if (history.inTransaction) { history.commit(); refresh() }
        if (!saveBeforeLeaving()) return
        playing = false; panel = Panel.None; focus = false
        screen = Screen.Gallery
        reloadProjectsNow()
    }

    /** Rename; the project open in the editor is renamed as an undoable edit. */
    fun renameProject(id: String, name: String) {
        val n = name.trim()
        if (n.isEmpty()) return
        // The open project is renamed through history, so the change can be undone and autosave
        // writes it.
        if (screen == Screen.Editor && id == doc.id) commit("Rename") { it.copy(name = n) }
        else { library.rename(id, n); reloadProjectsNow() }
        dialog = null
    }

    /** Keep the current file intact and create a copy under a new name. */
    fun duplicateProject(id: String, copyName: String) {
        library.duplicate(id, copyName)
        reloadProjectsNow()
    }

    /** Delete, offering an Undo that restores the project. */
    fun deleteProject(id: String) {
        // If the delete fails, no Undo is offered.
        if (!library.delete(id)) return
        reloadProjectsNow()
        post(R.string.project_deleted, emptyList()) { library.restore(id); reloadProjectsNow() }
    }

    // ── Evaluated scene (memoized: recomputed only when the doc or time changes) ──
    fun scene(): EvaluatedScene {
        val t = if (mode == Mode.Animate) timeUs else 0
        // Outside Animate the key is fixed at Long.MIN_VALUE, so moving the playhead there does
        // not invalidate the cached static scene.
        val tKey = if (mode == Mode.Animate) t else Long.MIN_VALUE
        // The document is compared by identity: only a new Document value from history forces
        // re-evaluation.
        sceneCache?.let { (d, tk, s) -> if (d === doc && tk == tKey) return s }
        // Outside Animate mode the timeline's lists are emptied, so the static drawing is evaluated.
        val scenario = if (mode == Mode.Animate) doc
        else doc.copy(animation = doc.animation.run { copy(component1(), component2(), emptyList(), emptyList(), emptyList()) })
        val s = evaluator.evaluate(scenario, t, Purpose.Editor)
        sceneCache = Triple(doc, tKey, s)
        return s
    }

    // ── History ─────────────────────────────────────────────
    private fun refresh() {
        doc = history.current
        canUndo = history.canUndo; canRedo = history.canRedo
        // Selections and entries that point at nothing are dropped.
        val alive = doc.allNodes().map { it.id }.toSet()
        // The selection is reassigned only when some ID has died, which avoids a state write on
        // every edit.
        if (selection.any { it !in alive }) selection = selection.filter { it in alive }
        val e = entered
        if (e != null && e !in alive) entered = null
        scheduleSave()
    }

    /** Commit one undo step. */
    fun commit(label: String, edit: (Document) -> Document) {
        // An open live gesture is committed first, so it stays its own undo step and this edit
        // becomes another.
        if (history.inTransaction) history.commit()
        history.apply(label, edit); refresh()
    }

    /** Commits an edit that may be refused; a refusal is shown and leaves the document as it was. */
    private fun commitResult(label: String, edit: (Document) -> EditResult<Document>): Boolean {
        var refusal: Refusal? = null
        commit(label) { d ->
            when (val r = edit(d)) {
                is EditResult.Ok -> r.value
                is EditResult.Refused -> { refusal = r.reason; d }
            }
        }
        refusal?.let { showRefusal(it) }
        return refusal == null
    }

    fun livePreview(label: String, edit: (Document) -> Document) {
        // The transaction is begun only on the first preview of a gesture, and later previews
        // reuse it.
        if (!history.inTransaction) history.begin(label)
        doc = history.preview(edit)
    }

    fun endLive() { if (history.inTransaction) { history.commit(); refresh() } }

    /** A change that commits undoably.
     *  [live]: the edit joins the open live transaction — ONE undo step across the whole gesture. */
    private fun change(live: Boolean, label: String, edit: (Document) -> Document) {
        if (live) livePreview(label, edit) else commit(label, edit)
    }

    fun undo() {
        cancelPointInsertion()
        cancelPathCut()
        // The pen's Undo takes back a POINT, not a snapshot.
        penDraft?.let { penDraft = Pen.removeLast(it); return }
        // A gesture in progress is discarded instead of committed, so undo then steps back from
        // the last committed state.
        if (history.inTransaction) history.cancel()
        history.undo(); refresh()
    }

    /** Whether undo will do anything now. */
    fun undoAvailable() = canUndo || penDraft != null
    fun redo() {
        cancelPointInsertion()
        cancelPathCut()
        history.redo(); refresh()
    }

    // ── Persistence ─────────────────────────────────────────

    internal fun persist(snapshot: Document, ticket: Long): Result<Unit>? = synchronized(saveLock) {
        // Null means a newer save generation superseded this one before it got the lock. A thrown
        // write becomes a failed Result instead of escaping.
        if (ticket != saveTicket.get()) null else runCatching { library.save(snapshot) }
    }

    internal fun saved(snapshot: Document, ticket: Long, result: Result<Unit>?) {
        // Only the latest save generation of the project still on screen may update its save status.
        if (ticket != saveTicket.get() || doc.id != snapshot.id || result == null) return
        if (result.isSuccess) {
            lastSaved = snapshot
            // Edits made while this write ran leave doc unequal to the snapshot, so the status
            // stays Pending and the next scheduled save picks them up.
            saveStatus = if (doc === snapshot) SaveStatus.Saved else SaveStatus.Pending
        } else {
            saveStatus = SaveStatus.Failed
            showMessage(R.string.save_failed)
        }
    }

    private fun scheduleSave() { requestSave(debounce = true) }

    /** Save first, then let the platform open its updates page. */
    fun openAppUpdates() {
        if (!saveBeforeLeaving()) return
        panel = Panel.None
        platform?.openUpdates()
    }

    /** Write now, without the debounce. */
    fun flushSave() { requestSave(debounce = false) }

    private fun requestSave(debounce: Boolean) {
        if (screen != Screen.Editor) return
        // Nothing to do when the file already holds this exact document.
        if (doc === lastSaved && saveStatus == SaveStatus.Saved) return
        val snapshot = doc
        // Each request starts a new generation; the ticket of the job cancelled on the next line
        // no longer matches.
        val ticket = saveTicket.incrementAndGet()
        saveJob?.cancel()
        saveStatus = SaveStatus.Pending
        saveJob = viewModelScope.launch {
            // Debounced saves wait 1.5 s, so a burst of edits collapses into one write of the
            // latest snapshot.
            if (debounce) kotlinx.coroutines.delay(1_500)
            val result = withContext(Dispatchers.IO) { persist(snapshot, ticket) }
            saved(snapshot, ticket, result)
        }
    }

    /**
     * A project never switches by accident: leaving it saves first and says so only if
     * it could not. The in-flight save is cancelled and replaced by a direct write.
     */
    private fun saveBeforeLeaving(): Boolean {
        if (screen != Screen.Editor) return true                 // nothing is open
        if (penDraft != null) finishPen(close = false)
        // A pen draft and an open gesture are folded into doc first, so the snapshot written below
        // contains them.
        if (history.inTransaction) { history.commit(); refresh() }
        saveJob?.cancel()
        val snapshot = doc
        // Incremented before the early return, so a debounced save cancelled above cannot report a
        // result once the project has been left.
        val ticket = saveTicket.incrementAndGet()
        if (snapshot === lastSaved && saveStatus == SaveStatus.Saved) return true
        // The write runs synchronously on the caller's thread, so the project is on disk before
        // the screen switches.
        val result = persist(snapshot, ticket)
        saved(snapshot, ticket, result)
        // False on a failed or superseded write keeps the caller on the current project.
        return result?.isSuccess == true
    }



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
            doc.allNodes().filterIsInstance<FrameSequenceNode>().firstOrNull()?.let {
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

    /** The timeline shows in Animate mode, so showing or hiding it switches that mode. */
    fun toggleTimeline66() = switchMode(if (mode == Mode.Animate) Mode.Create else Mode.Animate)

    var contextRail66 by mutableStateOf(true)
    fun toggleContextRail66() { contextRail66 = !contextRail66 }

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
        // A sound import already running keeps the busy flag; this load only clears a flag it set.
        val owns = !soundBusy
        if (owns) soundBusy = true
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Unreadable or undecodable assets are skipped and stay not ready.
                loadSounds(d, p)
            } finally {
                // Always runs, so the busy flag clears and observers are told of new decodes even
                // after a failure.
                withContext(ui) {
                    if (owns) soundBusy = false
                    soundTick++
                }
            }
        }
    }


    /**
     * Saves captured PNG frames ([width] x [height], [fps]) as a new animation project, one
     * frame-by-frame sequence with one picture per frame, and opens it. [video] is the MP4 of the
     * same frames, which stays with the caller. False when a frame can't be stored or the open
     * drawing can't be saved first.
     */
    suspend fun importPuppetCapture(frames: List<File>, width: Int, height: Int, fps: Int, title: String, video: File?): Boolean {
        if (!saveBeforeLeaving()) return false
        val made = withContext(Dispatchers.IO) {
            var created: String? = null
            runCatching {
                val doc = library.create(title, Artboard(width.toDouble(), height.toDouble()), ProjectIntent.Animation)
                created = doc.id
                val ids = IdGen(doc.nextId)
                val assets = frames.map { f -> f.inputStream().use { library.importAsset(ids.id("asset"), it, "image/png", f.name) } }
                val pictures = assets.map { Frame(ids.id("f"), 1, listOf(app.zenveto.core.doc.RasterNode(ids.node(), it.fileName, it.id, width, height))) }
                val sequence = FrameSequenceNode(ids.node(), title, pictures, fps.toDouble())
                doc.copy(nodes = listOf(sequence), assets = assets, nextId = ids.next,
                    animation = doc.animation.copy(fps = fps, durationUs = frames.size * 1_000_000L / fps)).also { library.save(it) }
            }.onFailure { created?.let { id -> library.delete(id) } }.getOrNull()
        } ?: return false
        show(made)
        return true
    }

    fun pickSound(replace: Boolean) {
        // Replacing with no clip passes null, the same as adding.
        platform?.pickSound(if (replace) clip()?.id else null)
    }


    fun importSound(
        name: String,
        mime: String,
        replaceClipId: String?,
        open: () -> InputStream,
    ): Job {
        // An import is already running: hand back a job that does nothing.
        if (soundBusy) return viewModelScope.launch { }
        // Captured before the background work so the result can be dropped if another project is
        // open by the time it finishes.
        val document = doc.id
        soundBusy = true
        val base = name.substringBeforeLast('.')
        // Strips only the last extension and falls back to the full name when nothing precedes the
        // dot, so "drum.loop.wav" becomes "drum.loop" and ".wav" stays ".wav". The result is cut
        // to 40 characters.
        val label = (base.ifBlank { name }).take(40)
        return viewModelScope.launch(Dispatchers.IO) {
            val result = runCatching {
                // The id is the current millis in base 36 plus the cache size in base 36. The
                // soundBusy guard means only one import builds an id at a time.
                val id = "sound-${System.currentTimeMillis().toString(36)}${
                    decoded.size.toString(36)
                }"
                // Thrown inside runCatching, so a missing platform shows the generic "couldn't
                // read" message.
                val decode = platform ?: error("no decoder")
                val (asset, pcm) = open().use { stream ->
                    // At most 50 MiB of file and 10 minutes of sound.
                    library.importAsset(
                        id, stream, mime.ifBlank { "audio/*" }, name, MAX_SOUND_BYTES
                    ) { _, wav ->
                        val decoded = decode.decode(wav)
                        // These messages pick the message importSound shows, so rewording them
                        // changes which one appears.
                        check(decoded.frames > 0) { "empty" }
                        // 600_000_000 µs is 10 minutes.
                        check(decoded.durationUs <= MAX_SOUND_US) { "too long" }
                        decoded
                    }
                }
                // Peaks are computed here on the IO dispatcher rather than on the UI context.
                Triple(asset, pcm, Sound.peaks(pcm, WAVEFORM_BARS))
            }
            withContext(ui) {
                // Dropped if another project is open by the time it finishes (switched project mid
                // flight); a failed import never blocks the next one.
                importSound(result, document, replaceClipId, label)
            }
        }
    }

    fun updateClip(
        label: String = "Change sound",
        live: Boolean = false,
        f: (AudioClip) -> AudioClip,
    ) {
        val clip = clip() ?: return
        change(live, label) { d -> Sound.update(d, clip.id, f) }
        if (playing) startSound()  // apply the change live during playback
    }

    fun moveClip(id: String, startUs: Long) {
        activeClip = id
        commit("Move sound") { Sound.update(it, id) { c -> c.copy(startUs = startUs) } }
        if (playing) startSound()
    }

    fun removeClip() {
        val clip = clip() ?: return
        commit("Remove sound") { Sound.remove(it, clip.id) }
        activeClip = null
        if (playing) startSound()  // the mix changed
    }

    private fun timelineMix(): ShortArray? {
        val audio = doc.audio
        val duration = doc.animation.durationUs
        // The cache key is the clip list (by equality) and the duration. A null mix is cached too,
        // so a silent timeline is not re-mixed on every start.
        mixCache?.let { (a, dur, mix) -> if (a == audio && dur == duration) return mix }
        // Muted clips, zero-volume clips and clips whose audio isn't decoded are left out of the
        // mix.
        val live = audio.filter { !it.muted && it.volume > 0.0 }
            .mapNotNull { clip -> this.decoded[clip.assetId]?.let { clip to it } }
        val mix = if (live.isEmpty()) null else Sound.mix(live, duration, 44100, 2)
        mixCache = Triple(audio, duration, mix)
        return mix
    }

    internal fun startSound() {
        val target = platform ?: return
        // Stopped first so two mixes never play at once. When there is no mix, playback stays
        // silent.
        target.stopSound()
        val mix = timelineMix() ?: return
        val startUs = timeUs
        val d = this
        target.startSound(mix, 44100, startUs) {
            // The end callback may arrive off the UI context, so state changes are moved onto it.
            viewModelScope.launch(d.ui) {
                // Reached the end: the preview loops, so the transport goes back to the start.
                if (playing && timeUs >= doc.animation.durationUs) seek(0L)
            }
        }
    }

    fun openExport(kind: ExportKind) {
        panel = Panel.None
        export = ExportState.Choosing(kind, ExportOptions())
    }

    /** Updates the wizard's options; ignored unless a format is being chosen. */
    fun setExportOptions(o: ExportOptions) {
        (export as? ExportState.Choosing)?.let { export = it.copy(options = o) }
    }

    /** Starts the export, or retries a failed one, with its chosen options. */
    fun startExport() = when (val e = export) {
        is ExportState.Choosing -> runExport(e.kind, e.options)
        is ExportState.Failed -> runExport(e.kind, e.options)
        else -> Unit
    }

    /** Cancels an in-flight export. */
    fun cancelExport() {
        exportCancel?.cancel()
    }

    /** Closes the wizard (only meaningful when it isn't running). */
    fun closeExport() {
        if (export !is ExportState.Running) export = null
    }

    private fun runExport(kind: ExportKind, options: ExportOptions) {
        // Finishing the open transaction means the export sees the edit in progress.
        if (history.inTransaction) { history.commit(); refresh() }  // finish the pending edit first
        val cancel = CancelSignal()
        exportCancel = cancel
        export = ExportState.Running(kind, options, 0f)
        val d = this
        val job = ExportFlow.Job(
            doc = doc,
            kind = kind,
            options = options,
            timeUs = if (mode == Mode.Animate) timeUs else 0L,
            dir = exportDir,
            library = library,
            platform = platform,
            soundOf = { d.decoded[it.assetId] },
            progress = { p ->
                viewModelScope.launch(d.ui) {
                    val e = d.export
                    // Progress is posted asynchronously and can arrive late. It only lands while
                    // this kind is still running, so it never overwrites Done, Failed or a closed
                    // wizard.
                    if (e is ExportState.Running && e.kind == kind) d.export = e.copy(progress = p)
                }
            },
            cancel = cancel,
        )
        exportJob = viewModelScope.launch(Dispatchers.Default) {
            val result = runCatching { ExportFlow.run(job) }
            withContext(ui) {
                exportCancel = null
                finishExport(result, kind, options)
            }
        }
    }

    fun pickArchive() { platform?.pickArchive() }


    fun importArchive(open: () -> InputStream): Job =
        viewModelScope.launch(Dispatchers.IO) {
            // Any exception from opening or importing becomes Refused, using its message or "io"
            // when there is none.
            val outcome = runCatching { open().use { library.importArchive(it) } }
                .getOrElse {
                    ProjectArchive.Read.Refused(it.message ?: "io")
                }
            withContext(ui) {
                // When importArchiveResult returns true, the outcome has been handled and nothing
                // needs confirming.
                applyImportedArchive(outcome)
            }
        }


    /**
     * The hit tolerance is 22 screen pixels turned into world units, so it stays the same size on
     * screen. At scale 2.0 it is 11 world units.
     */
    private val tolerance: Double get() = 22.0 / viewport.scale


    private fun drawGesture(p: Vec2, timeMs: Long, pressure: Float): Gesture? {
        val frames = if (tool == Tool.Frames) selectedFrames()?.id else null
        // The Frames tool starts no gesture while no frame is selected.
        if (tool == Tool.Frames && frames == null) return null
        return Gesture.Draw(
            mutableListOf(StrokeSample(p.x, p.y, timeMs, pressure)),
            tool,
            entered,
            frames,
            viewport.scale.toDouble(),
            assistance,
        )
    }

    fun pointerDown(p: Vec2, timeMs: Long, pressure: Float) {
        if (playing) return
        // While a path cut is pending, a press only updates its preview and starts no gesture.
        pathCut?.let {
            previewPathCut(p)
            return
        }
        downAt = p
        moved = false
        val scene = scene()

        overlap = emptyList()
        gesture = when (tool) {
            Tool.Select, Tool.Arrange, Tool.Keys, Tool.Sound -> selectDown(p, scene)
            Tool.Construct -> stationDown(p, scene) ?: drawGesture(p, timeMs, pressure)
            Tool.Points -> pointsDown(p, scene)
            Tool.Outline, Tool.Motion, Tool.Frames -> drawGesture(p, timeMs, pressure)
            Tool.Shapes -> Gesture.ShapeDrag(p)
            Tool.Pen -> penDown(p)
            Tool.Combine -> Gesture.Tap(p)
        }
        if (gesture is Gesture.Draw) {
            // liveStrokeId changes with each new stroke before the buffer is reset to the first
            // point.
            liveStrokeId++
            liveBuffer.clear()
            liveBuffer.add(p)
        }
    }

    fun pointerMove(p: Vec2, timeMs: Long, pressure: Float) {
        // The distance is measured in world units and multiplied by scale to get screen pixels.
        // Once a drag passes 8 pixels, moved stays true until the next pointerDown.
        if (p.distanceTo(downAt) * viewport.scale > 8.0) moved = true
        when (val g = gesture) {
            is Gesture.Draw -> {
                g.samples.add(StrokeSample(p.x, p.y, timeMs, pressure))
                liveBuffer.add(p)
            }

            is Gesture.Move -> if (moved) {
                var diff = p - g.start
                if (snap && g.targets.isNotEmpty()) {
                    // The snap distance is 8 screen pixels expressed in world units.
                    val r = Snapping.snapMove(g.bounds, diff, g.targets, 8.0 / viewport.scale)
                    diff = r.delta
                    snapGuides = r.guides
                }
                doc = history.preview { worldEdit(it, g.ids, Affine.translate(diff)) }
            }

            is Gesture.Scale -> {
                // The factor is clamped to 0.05–20, so a drag can never flip or collapse the
                // selection.
                val base = g.start - g.pivot
                val now = p - g.pivot
                // A grab too close to the pivot leaves the scale unchanged.
                val factor = if (base.length > 1e-6)
                    (now.length / base.length).coerceIn(0.05, 20.0) else 1.0
                doc = history.preview {
                    worldEdit(it, g.ids, Affine.about(g.pivot, Affine.scale(factor, factor)))
                }
            }

            is Gesture.Stretch -> {
                val f = if (g.horizontal)
                    stretchFactor(g.start.x, p.x, g.pivot.x)
                else stretchFactor(g.start.y, p.y, g.pivot.y)
                doc = history.preview {
                    worldEdit(
                        it, g.ids,
                        Affine.about(g.pivot, Affine.scale(if (g.horizontal) f else 1.0, if (g.horizontal) 1.0 else f)),
                    )
                }
            }

            is Gesture.Station -> if (moved) {
                doc = history.preview { stationEdit(it, g, p) }
            }

            is Gesture.Rotate -> {
                val a0 = atan2(g.start.y - g.center.y, g.start.x - g.center.x)
                val a1 = atan2(p.y - g.center.y, p.x - g.center.x)
                var theta = a1 - a0
                val snap = PI / 4
                // When the angle is within 0.05 rad (about 2.9°) of a multiple of 45°, it snaps to
                // that multiple. For example, 0.80 rad becomes π/4 ≈ 0.785.
                if (abs(theta - Math.round(theta / snap) * snap) < 0.05) theta = Math.round(theta / snap) * snap
                doc = history.preview {
                    worldEdit(it, g.ids, Affine.about(g.center, Affine.rotate(theta)))
                }
            }

            is Gesture.Marquee -> marquee = Rect.EMPTY.include(g.start).include(p)

            is Gesture.Anchor -> if (moved) {
                doc = history.preview { d ->
                    val delta = g.toLocal.applyVector(p - g.start)
                    editContourOf(d, g.nodeId, g.contourId) { c ->
                        PathOps.moveAnchors(c, activeAnchors.ifEmpty { setOf(g.anchorId) }, delta)
                    }
                }
            }

            is Gesture.Handle -> doc = history.preview { d ->
                editContourOf(d, g.nodeId, g.contourId) { c ->
                    val a = c.anchors.first { it.id == g.anchorId }
                    PathOps.setHandle(c, g.anchorId, g.side, g.toLocal.apply(p) - a.p)
                }
            }

            is Gesture.ShapeDrag -> shapePreview = makeShape(g.start, p, IdGen(1, "preview."))

            is Gesture.PenPull -> if (moved) penDraft = penDraft?.let { Pen.pull(it, p, 6.0 / viewport.scale) }

            is Gesture.Lasso -> {
                g.points.add(p)
                lassoPoints = g.points.toList()
            }

            is Gesture.Pivot -> pivotAt = selection to snapPivot(p)

            is Gesture.Tap, is Gesture.PenClose, null -> {}
        }
    }

    /**
     * Finger up. Missing time and pressure are taken from the last captured sample.
     * Unless a stroke being drawn already ends at the release point (or has no samples),
     * the release is applied as a final move first.
     */
    fun pointerUp(p: Vec2, timeMs: Long? = null, pressure: Float? = null) {
        val drawing = gesture as? Gesture.Draw
        val lastPreviousPos = drawing?.samples?.lastOrNull()
        // A non-draw gesture leaves drawing null, so this is false and the release is always
        // replayed as a final move.
        val lastCaptured = drawing != null &&
            (lastPreviousPos == null || (lastPreviousPos.x == p.x && lastPreviousPos.y == p.y))
        if (!lastCaptured) {
            val last = drawing?.samples?.lastOrNull()
            // With no sample to fall back on, the time becomes 1. Otherwise it is one millisecond
            // after the last sample.
            val t = timeMs ?: ((last?.timeMs ?: 0L) + 1)
            val lastPressure = pressure ?: last?.pressure ?: 1.0f
            pointerMove(p, t, lastPressure)
        }

        // The gesture is cleared before dispatch, so a second pointerUp sees null and does
        // nothing.
        val g2 = gesture
        gesture = null
        liveBuffer.clear()

        when (g2) {
            is Gesture.Draw -> finishStroke(g2)

            is Gesture.Move -> {
                snapGuides = emptyList()
                if (moved) {
                    history.commit()
                    refresh()
                    // The pivot follows the moved selection.
                    pivotAt?.let { (ids, at) ->
                        if (ids == g2.ids) {
                            val now = selectionBounds()
                            // The pivot shifts by the same amount as the bounds' min corner. If
                            // the min corner goes from (10,10) to (15,12), the pivot moves by
                            // (5,2). This only happens when the pivot belongs to the same ids.
                            pivotAt = ids to at + Vec2(
                                (now.minX - g2.bounds.minX),
                                (now.minY - g2.bounds.minY)
                            )
                        }
                    }
                } else {
                    // A press without a drag discards the preview and counts as a tap.
                    history.cancel()
                    tapSelect(p)
                }
            }

            is Gesture.Scale, is Gesture.Rotate, is Gesture.Stretch -> {
                history.commit()
                refresh()
            }

            is Gesture.Station -> {
                // An unmoved station that wasn't just added records nothing.
                if (moved || g2.added) history.commit() else history.cancel()
                refresh()
            }

            is Gesture.Marquee -> {
                val sel = marquee
                marquee = null
                if (sel != null && moved) selection = Selection.inRect(doc, scene(), sel, entered)
                else tapSelect(p)
            }

            is Gesture.Lasso -> {
                lassoPoints = emptyList()
                // Fewer than three points enclose no area, so the gesture falls back to a tap.
                if (moved && g2.points.size >= 3) selection = Selection.inLasso(doc, scene(), g2.points, entered)
                else tapSelect(p)
            }

            is Gesture.Anchor -> if (moved) {
                history.commit(); refresh()
            } else history.cancel().also { activeAnchors = setOf(g2.anchorId) }

            is Gesture.Handle -> {
                history.commit()
                refresh()
            }

            is Gesture.PenClose -> finishPen(close = true)

            is Gesture.ShapeDrag -> {
                shapePreview = null
                // A shape is added only after a drag past the 8-pixel threshold.
                if (moved) addShape(g2.start, p)
            }

            is Gesture.Tap -> if (tool == Tool.Combine) toggleSelect(p)

            is Gesture.PenPull, is Gesture.Pivot, null -> {}
        }
    }


    fun cancelGesture() {
        // Pen and pivot undo read the current gesture, so they must run before gesture is cleared.
        pathCut = pathCut?.copy(candidate = null, preview = null, removed = null)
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
        doc.find(id) ?: return
        playing = false
        switchMode(Mode.Animate)
        chooseTool(Tool.Keys)
        selectOnly(id)
        seek(t)
        panel = Panel.Tool
    }

    // Open the Points editor on the animated path to reshape its keys
    fun editKeyShape() {
        val id = keyTarget() ?: return
        val path = doc.find(id) as? PathNode ?: return
        // Locked paths keep the Points editor closed and editingKeyShape unchanged.
        if (Tree.isLocked(doc.nodes, path.id)) return
        playing = false
        chooseTool(Tool.Points)
        editingKeyShape = true
        panel = Panel.Tool
    }

    // The pose the selection animates to at the playhead (parent's space,
    // from the evaluated scene). Track wins over the stored transform.
    fun keyPose(): Transform? {
        val id = keyTarget() ?: return null
        val node = doc.find(id) ?: return null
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
                val node = d.find(id)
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
        for (id in selection) doc.find(id)?.let { u = u.union(Selection.boundsOf(scene(), it)) ?: u }
        return u
    }



    /**
     * Handles are tested before hit-testing objects, so a handle lying over another object wins.
     * Handles use the full tolerance, while object hits use half.
     */
    private fun selectDown(p: Vec2, scene: EvaluatedScene): Gesture {
        // Grab a handle of the current selection first.
        if (selection.isNotEmpty()) {
            val b = selectionBounds()
            if (!b.isEmpty) {
                val h = tolerance
                // A moved pivot is the centre for the next transform gesture.
                val pivot = pivotPoint()
                // The pivot is tested first, so a pivot dropped onto a corner or side handle can
                // still be picked up instead of starting a scale.
                if (pivot != null && p.distanceTo(pivot) < h) return Gesture.Pivot(pivotAt)
                // Rotate handle above the top edge.
                val rhPoint = Vec2(b.center.x, b.minY - (ROTATE_HANDLE_GAP_PX / viewport.scale))
                if (p.distanceTo(rhPoint) < h) {
                    history.begin("Rotate")
                    return Gesture.Rotate(pivot ?: b.center, p, selection)
                }
                // Corners → scale about opposite corner (or the pivot).
                val corners =
                    listOf(
                        Vec2(b.minX, b.minY),
                        Vec2(b.maxX, b.minY),
                        Vec2(b.maxX, b.maxY),
                        Vec2(b.minX, b.maxY),
                    )
                for ((i, c) in corners.withIndex()) {
                    if (p.distanceTo(c) < h) {
                        history.begin("Scale")
                        // Corners run clockwise, so index i+2 (mod 4) is the diagonal opposite.
                        // Grabbing (maxX,minY), index 1, anchors at (minX,maxY), index 3.
                        return Gesture.Scale(pivot ?: corners[(i + 2) % 4], p, selection)
                    }
                }
                // Side handles → stretch along one axis (the pivot sets the anchor edge).
                for (side in sideHandles(b)) if (p.distanceTo(side.at) < h) {
                    history.begin("Stretch")
                    return Gesture.Stretch(
                        pivot ?: side.opposite,
                        p,
                        selection,
                        side.horizontal,
                    )
                }
            }
        }
        val hit = Selection.topAt(doc, scene, p, tolerance / 2, entered)
        if (hit != null) {
            // Pressing on an already selected object keeps the whole multi-selection, so the drag
            // moves all of it.
            if (hit !in selection) selection = listOf(hit)
            history.begin("Move")
            // Snap targets exclude the selection, so they are gathered only after the selection is
            // updated above. Bounds and targets are fixed for the whole drag.
            return Gesture.Move(p, selection, selectionBounds(), if (snap) snapTargets(scene) else emptyList())
        }
        return if (selectShape == SelectShape.Lasso) Gesture.Lasso(mutableListOf(p)) else Gesture.Marquee(p)
    }

    class SideHandle(val at: Vec2, val opposite: Vec2, val horizontal: Boolean)

    /** The four side handles, kept clear of the corners. */
    fun sideHandles(b: Rect): List<SideHandle> {
        val out = mutableListOf<SideHandle>()
        /**
         * 88 screen px in world units. For example, at scale 2 an edge must exceed 44 units before
         * its side handles appear, keeping them off the corner handles.
         */
        val clear = 88 / viewport.scale
        /**
         * The left and right handles sit at mid-height, so they depend on the height, not the
         * width.
         */
        if (b.height > clear) {
            out += SideHandle(Vec2(b.maxX, b.center.y), Vec2(b.minX, b.center.y), true)
            out += SideHandle(Vec2(b.minX, b.center.y), Vec2(b.maxX, b.center.y), true)
        }
        if (b.width > clear) {
            out += SideHandle(Vec2(b.center.x, b.maxY), Vec2(b.center.x, b.minY), false)
            out += SideHandle(Vec2(b.center.x, b.minY), Vec2(b.center.x, b.maxY), false)
        }
        return out
    }

    /** Scale factor for the dragged edge (clamped so it can't collapse or explode). */
    private fun stretchFactor(start: Double, now: Double, pivot: Double): Double {
        val d0 = start - pivot
        // A drag starting on the pivot would divide by about zero, so the edge is left unscaled.
        if (kotlin.math.abs(d0) < NEAR_ZERO) return 1.0
        // For example, pivot 0, start 10, now 25 gives 2.5. Dragging past the pivot gives a
        // negative ratio, which clamps to 0.05, so the shape never flips.
        return ((now - pivot) / d0).coerceIn(0.05, 20.0)
    }

    /** Other objects' bounds plus the artboard — what a dragged selection snaps against. */
    private fun snapTargets(scene: EvaluatedScene): List<Rect> {
        // Inside an entered group, only its children are targets. An entered id that is not found
        // falls back to the top-level nodes.
        val scope = entered?.let { doc.find(it)?.children } ?: doc.nodes
        val others =
            scope
                .filter { it.id !in selection && !Tree.isHidden(doc.nodes, it.id) }
                .take(200)
                .map { Selection.boundsOf(scene, it) }
                .filter { !it.isEmpty }
        return others + Rect(0.0, 0.0, doc.artboard.width, doc.artboard.height)
    }

    // ----- Pivot (rotate/scale about a moved centre) -----

    fun pivotPoint(): Vec2? =
        if (pivotMode && selection.isNotEmpty()) ((pivotAt?.takeIf { it.first == selection }?.second ?: selectionBounds().let { b -> if (!b.isEmpty) b.center else null }) ?: null) else null

    fun togglePivot() {
        pivotMode = !pivotMode
        // Clearing means the next pivot mode starts at the bounds centre.
        pivotAt = null
    }

    /** Snap a dropped pivot to the bbox's key points when close, else take it free. */
    private fun snapPivot(p: Vec2): Vec2 {
        val b = selectionBounds()
        if (b.isEmpty) return p
        val spots =
            listOf(
                b.center,
                Vec2(b.minX, b.minY),
                Vec2(b.maxX, b.minY),
                Vec2(b.maxX, b.maxY),
                Vec2(b.minX, b.maxY),
                Vec2(b.center.x, b.minY),
                Vec2(b.maxX, b.center.y),
                Vec2(b.center.x, b.maxY),
                Vec2(b.minX, b.center.y),
            )
        val near = spots.minByOrNull { it.distanceTo(p) }
        return if (near != null && near.distanceTo(p) < tolerance / 2) near else p
    }

    private fun tapSelect(p: Vec2) {
        if (multiSelect) return toggleSelect(p)
        val candidates = Selection.candidatesAt(doc, scene(), p, tolerance / 2, entered)
        // Real ambiguity (2+ close overlaps) offers a picker; a lone hit just selects.
        overlap = if (candidates.size >= 2) candidates else emptyList()
        if (candidates.isEmpty()) {
            selection = emptyList()
            lastTap = null
            return
        }
        // Repeat taps at the same spot walk down the stack.
        val prev = lastTap
        // Cycling continues only when the tap is within half the tolerance of the last one and the
        // single selection is still the candidate picked last time. Any other change restarts at
        // the top. For example, with 3 candidates, index 2 wraps to 0.
        val idx =
            if (prev != null && prev.first.distanceTo(p) < tolerance / 2 &&
                    selection.size == 1 && selection[0] == candidates.getOrNull(prev.second)
            ) {
                (prev.second + 1) % candidates.size
            } else {
                0
            }
        selection = listOf(candidates[idx])
        lastTap = p to idx
    }

    private fun toggleSelect(p: Vec2) {
        val hit = Selection.topAt(doc, scene(), p, tolerance / 2, entered) ?: return
        selection = if (hit in selection) selection - hit else selection + hit
    }

    fun selectOnly(id: String) {
        // Anchors and point insertion are kept when the same object is picked again.
        val changed = selection != listOf(id)
        if (changed) {
            activeAnchors = emptySet()
            cancelPointInsertion()
        }
        selection = listOf(id)
    }

    /** True when selected objects exist and no transient editing state would be confused. */
    fun canDeselectObject(): Boolean =
        selection.isNotEmpty() && !playing && pathCut == null && gesture == null && !history.inTransaction

    /** Deselect every object without cancelling the active tool or leaking object overlays. */
    fun deselectObject() {
        if (!canDeselectObject()) return
        selection = emptyList()
        activeAnchors = emptySet()
        overlap = emptyList()
        joinFrom = null
        lastTap = null
        pivotMode = false
        editingKeyShape = false
        cancelPointInsertion()
    }

    /** While on, a tap adds an object to the selection or takes it out. */
    var multiSelect by mutableStateOf(false)

    /** Selects every unlocked, visible object of the current scope. */
    fun selectAllObjects() {
        val scope = entered?.let { doc.find(it)?.children } ?: doc.nodes
        selection = scope.filter { !Tree.isLocked(doc.nodes, it.id) && !Tree.isHidden(doc.nodes, it.id) }.map { it.id }
    }

    fun pickOverlap(id: String) {
        selectOnly(id)
        overlap = emptyList()
    }

    fun dismissOverlap() { overlap = emptyList() }

    /** Selectable objects in the current scope whose bounds intersect the active selection's bounds. */
    fun nearbySelectionCandidates(): List<String> {
        if (selection.size != 1) return emptyList()
        val b = selectionBounds()
        if (b.isEmpty) return emptyList()
        val scope = entered?.let { doc.find(it)?.children } ?: doc.nodes
        val s = scene()
        // Candidates come in reversed document order. The selected object intersects its own
        // bounds, so it is always included.
        return scope.asReversed().filter { node ->
            !Tree.isLocked(doc.nodes, node.id) && !Tree.isHidden(doc.nodes, node.id) && Selection.boundsOf(s, node).intersects(b)
        }.map { it.id }
    }

    fun showNearbyObjects() {
        val ids = nearbySelectionCandidates()
        // A list holding only the selection itself is not worth a picker.
        if (ids.size > 1) { overlap = ids; panel = Panel.None }
    }

    /** Per-document and per-tool disclosure state for the inspector sections. */
    fun inspectorSectionOpen(title: String) = inspectorSections["${doc.id}:$tool:$title"] == true

    fun setInspectorSectionOpen(title: String, open: Boolean) {
        // The key includes the document and tool, so each keeps its own open sections.
        inspectorSections["${doc.id}:$tool:$title"] = open
    }

    /** Bounds exposed by the exact object editor. */
    fun preciseObjectBounds(): Rect? {
        // In Animate mode, exact edits are offered only while recording.
        if (
            selection.size != 1 ||
            playing ||
            pathCut != null ||
            gesture != null ||
            history.inTransaction ||
            (mode == Mode.Animate && !recording)
        ) return null
        val node = doc.find(selection.single()) ?: return null
        if (
            Tree.isLocked(doc.nodes, node.id) ||
            Tree.isHidden(doc.nodes, node.id) ||
            scene().world[node.id]?.isInvertible != true
        ) return null
        val bounds = selectionBounds()
        return bounds.takeIf { !it.isEmpty && it.minX.isFinite() && it.minY.isFinite() && it.maxX.isFinite() && it.maxY.isFinite() && it.width.isFinite() && it.height.isFinite() && it.center.isFinite() }
    }

    /** Apply one exact transform as one undo step. */
    private fun applyPreciseObject(label: String, m: Affine): Boolean {
        // The guards are checked again, since state may have changed since the bounds were shown.
        preciseObjectBounds() ?: return false
        val before = doc
        commit(label) { current ->
            worldEdit(current, selection, m)
        }
        // The result is true only if the commit actually changed the document.
        return doc != before
    }

    fun moveObjectCenterTo(point: Vec2): Boolean {
        if (!point.isFinite()) return false
        val b = preciseObjectBounds() ?: return false
        val delta = point - b.center
        return delta.isFinite() && !delta.isZero() && applyPreciseObject("Object position", Affine.translate(delta))
    }

    fun resizeObjectTo(width: Double, height: Double): Boolean {
        if (!width.isFinite() || !height.isFinite() || width <= 0.0 || height <= 0.0) return false
        val b = preciseObjectBounds() ?: return false
        // Near-zero bounds would make the scale ratio blow up.
        if (b.width <= 1e-9 || b.height <= 1e-9) return false
        // For example, bounds 50 wide and a target of 100 gives sx 2, scaled about the centre so
        // the centre stays put.
        val sx = width / b.width
        val sy = height / b.height
        if (!sx.isFinite() || !sy.isFinite() || (sx == 1.0 && sy == 1.0)) return false
        return applyPreciseObject("Object size", Affine.about(b.center, Affine.scale(sx, sy)))
    }

    fun rotateObjectBy(degrees: Double): Boolean {
        if (!degrees.isFinite()) return false
        // The remainder keeps the sign. 370 becomes 10, while 720 and -360 become zero and are
        // rejected.
        val turned = degrees % 360.0
        if (turned == 0.0) return false
        val b = preciseObjectBounds() ?: return false
        return applyPreciseObject("Object rotation", Affine.about(b.center, Affine.rotate(Math.toRadians(turned))))
    }

    /** Shears the object horizontally by [degrees] about its centre. */
    fun skewObjectBy(degrees: Double): Boolean {
        if (!degrees.isFinite() || degrees == 0.0) return false
        val b = preciseObjectBounds() ?: return false
        return applyPreciseObject("Object shear", Affine.about(b.center, Affine.skewX(Math.toRadians(degrees))))
    }

    fun pointsTarget(): SceneNode? = selection.singleOrNull()?.let { doc.find(it) }?.takeIf { it is PathNode || it is ConstructionNode }

    /** The target's geometry under the current pose, in world coordinates. */
    fun pointsGeometry(n: SceneNode): PathGeometry? {
        val w = scene().world[n.id] ?: return null
        return when (n) {
            is PathNode -> (if (mode == Mode.Animate) Keys.geometryAt(doc, n, timeUs) else n.geometry).transformed(w)
            is ConstructionNode -> PathGeometry.of(n.spec.centreline).transformed(w)
            else -> null
        }
    }

    internal fun clearPointSelection() {
        activeAnchors = emptySet()
    }



    /** Ids of all anchors the points tool may select right now, or null when point editing is unavailable. */
    private fun pointSelectionIds(allowPreview: Boolean = false): Set<String>? {
        // Point selection is off during playback, a path cut, an active gesture or an open history
        // transaction.
        if (tool != Tool.Points || playing || pathCut != null || gesture != null || history.inTransaction) {
            return null
        }
        // Animate mode allows selection only while editing a key shape, unless allowPreview is
        // set, as navigation does.
        if (mode == Mode.Animate && !editingKeyShape && !allowPreview) return null
        val n = pointsTarget() ?: return null
        if (Tree.isLocked(doc.nodes, n.id) || Tree.isHidden(doc.nodes, n.id)) return null
        // A node with no world transform, or one that cannot be inverted, cannot have its points
        // edited.
        if (scene().world[n.id]?.isInvertible != true) return null
        return pointsGeometry(n)?.contours?.flatMap { it.anchors }?.map { it.id }?.toSet()
    }

    fun canNavigatePoints(): Boolean = !pointSelectionIds(true).isNullOrEmpty()

    fun canSelectAllPoints(): Boolean {
        val ids = pointSelectionIds()
        // Select-all is offered only when it would change the current selection.
        return ids != null && ids.isNotEmpty() && ids != activeAnchors
    }

    /**
     * Clearing is offered only when a currently selectable anchor is selected.
     */
    fun canClearPoints(): Boolean = pointSelectionIds()?.any { it in activeAnchors } ?: false

    fun selectAllPoints() {
        val ids = pointSelectionIds()?.takeIf { it.isNotEmpty() } ?: return
        activeAnchors = ids
        joinFrom = null
        cancelPointInsertion()
    }

    fun clearSelectedPoints() {
        if (pointSelectionIds() == null) return
        activeAnchors = emptySet()
        joinFrom = null
        cancelPointInsertion()
    }

    /** 1-based position of the single selected anchor and the anchor count, or null. */
    fun pointNavigationPosition(): Pair<Int, Int>? {
        val n = pointsTarget() ?: return null
        if (Tree.isLocked(doc.nodes, n.id) || Tree.isHidden(doc.nodes, n.id)) return null
        val id = activeAnchors.singleOrNull() ?: return null
        val ids = pointsGeometry(n)?.contours?.flatMap { it.anchors }?.map { it.id } ?: emptyList()
        val index = ids.indexOf(id)
        return if (index >= 0) (index + 1) to ids.size else null
    }

    fun stepPoint(forward: Boolean) {
        if (!canNavigatePoints()) return
        val n = pointsTarget() ?: return
        val ids = pointsGeometry(n)?.contours?.flatMap { it.anchors }?.map { it.id } ?: emptyList()
        if (ids.isEmpty()) return
        // Gives -1 when zero or several anchors are selected, so stepping starts at the first or
        // last anchor.
        val current = ids.indexOf(activeAnchors.singleOrNull())
        val index = if (current < 0) {
            if (forward) 0 else ids.lastIndex
        } else {
            // Wraps around at both ends.
            Math.floorMod((if (forward) 1 else -1) + current, ids.size)
        }
        activeAnchors = setOf(ids[index])
        joinFrom = null
    }

    fun canInsertPoint(): Boolean {
        if (tool != Tool.Points || playing || pathCut != null || gesture != null || history.inTransaction) {
            return false
        }
        if (mode == Mode.Animate && !recording) return false
        val n = pointsTarget() ?: return false
        // Points cannot be added to a construction node while recording.
        if (n is ConstructionNode && recording) return false
        if (Tree.isLocked(doc.nodes, n.id) || Tree.isHidden(doc.nodes, n.id)) return false
        return scene().world[n.id]?.isInvertible == true
    }

    fun armPointInsertion() {
        // Arming fails, and clears any earlier arming, when insertion is not possible right now.
        pointInsertionArmed = canInsertPoint()
        joinFrom = null
    }

    fun cancelPointInsertion() {
        pointInsertionArmed = false
    }

    private fun pointsDown(p: Vec2, scene: EvaluatedScene): Gesture? {
        var target = pointsTarget()
        // With no usable target, the press retargets to the topmost path under the pointer and
        // clears the anchor selection.
        if (target == null || Tree.isLocked(doc.nodes, target.id)) {
            val deep = deepestPathAt(p, scene) ?: return null
            selectOnly(deep)
            target = doc.find(deep) ?: return null
            activeAnchors = emptySet()
        }
        val world = pointsGeometry(target) ?: return null
        val toLocal = scene.world[target.id]?.takeIf { it.isInvertible }?.inverse() ?: Affine.IDENTITY
        val filled = target is PathNode && target.style.fill != null
        val hit = Selection.pointHit(world, p, tolerance, activeAnchors, filled)

        // A pending join whose start anchor no longer exists is dropped.
        if (joinFrom != null && world.contours.none { c -> c.anchors.any { it.id == joinFrom } }) {
            joinFrom = null
        }
        val from = joinFrom
        if (from != null) {
            // Any press consumes a pending join. It commits only on a different anchor, and never
            // starts a gesture.
            joinFrom = null
            if (hit is Selection.PointHit.AnchorHit && hit.anchorId != from &&
                commitResult("Join ends") {
                    // The join distance shrinks as zoom grows: at scale 4 it is 0.5.
                    Edits.joinEnds(it, target.id, from, hit.anchorId, 2.0 / viewport.scale)
                }
            ) {
                activeAnchors = emptySet()
            }
            return null
        }

        val h = hit
        return when (h) {
            is Selection.PointHit.Handle -> {
                history.begin("Edit handle")
                Gesture.Handle(target.id, h.contourId, h.anchorId, h.side, toLocal)
            }
            is Selection.PointHit.AnchorHit -> {
                // Pressing an already selected anchor keeps the whole multi-selection.
                if (h.anchorId !in activeAnchors) activeAnchors = setOf(h.anchorId)
                history.begin("Move point")
                Gesture.Anchor(target.id, h.contourId, h.anchorId, p, toLocal)
            }
            is Selection.PointHit.Segment -> {
                if (!pointInsertionArmed) {
                    // Without armed insertion, a segment tap selects the nearer of its two ends.
                    val c = world.contours.firstOrNull { it.id == h.contourId }
                    if (c != null && c.anchors.isNotEmpty()) {
                        // Segment i runs from anchor i to anchor i+1, so with 4 anchors segment 3
                        // ends at anchor 0.
                        val ends = listOf(c.anchors[h.segment], c.anchors[(h.segment + 1) % c.anchors.size])
                        activeAnchors = setOf(ends.minBy { it.p.distanceTo(p) }.id)
                    }
                    return null
                }
                // Checked again because the state may have changed since insertion was armed.
                if (!canInsertPoint()) {
                    cancelPointInsertion()
                    return null
                }
                val gen = IdGen(doc.nextId)
                val newId = gen.anchor()
                if (commitResult("Add point") { d ->
                        editContourResult(d, target.id, h.contourId) { c ->
                            EditResult.Ok(PathOps.insertPoint(c, h.segment, h.t, newId))
                        }.map { it.copy(nextId = maxOf(it.nextId, gen.next)) }
                    }
                ) {
                    activeAnchors = setOf(newId)
                    cancelPointInsertion()
                }
                null
            }
            is Selection.PointHit.Object -> {
                activeAnchors = emptySet()
                null
            }
            is Selection.PointHit.Empty -> {
                activeAnchors = emptySet()
                // Pressing empty space over another path switches the target to that path.
                deepestPathAt(p, scene)?.let { if (it != target.id) selectOnly(it) }
                null
            }
        }
    }

    /** Topmost unlocked, visible path or construction node under [p], or null. */
    private fun deepestPathAt(p: Vec2, scene: EvaluatedScene): String? {
        // Later items are on top, so the first match in reverse order is the topmost.
        for (item in scene.items.asReversed()) {
            val n = doc.find(item.nodeId) ?: continue
            if (n !is PathNode && n !is ConstructionNode) continue
            if (Tree.isLocked(doc.nodes, n.id) || Tree.isHidden(doc.nodes, n.id)) continue
            val g = item.geometry ?: continue
            // Filled shapes hit anywhere inside; any shape also hits within half the tolerance of
            // its outline.
            if ((item.style.fill != null && g.contains(p)) || g.distanceToOutline(p) < tolerance / 2) {
                return n.id
            }
        }
        return null
    }

    /** Applies [f] to one contour; a refused edit leaves [d] unchanged. */
    private fun editContourOf(d: Document, nodeId: String, contourId: String, f: (Contour) -> Contour): Document {
        val r = editContourResult(d, nodeId, contourId) { EditResult.Ok(f(it)) }
        return when (r) {
            is EditResult.Ok -> r.value
            is EditResult.Refused -> d
        }
    }


    /**
     * Applies [f] to one contour of a node. While recording, path edits go to the
     * shape key at the current time; construction nodes refuse.
     */
    private fun editContourResult(
        d: Document,
        nodeId: String,
        contourId: String,
        f: (Contour) -> EditResult<Contour>,
    ): EditResult<Document> = when (val n = d.find(nodeId)) {
        is PathNode -> if (recording) {
            // While recording, a locked or hidden node refuses with NotFound rather than taking a
            // shape key.
            if (Tree.isLocked(d.nodes, nodeId) || Tree.isHidden(d.nodes, nodeId)) {
                EditResult.Refused(Refusal.NotFound)
            } else {
                // The edit works on the geometry as animated at timeUs and is stored as a shape
                // key at that time. Contours other than contourId are kept unchanged.
                val geometry = Keys.geometryAt(d, n, timeUs)
                val contour = geometry.contours.firstOrNull { it.id == contourId }
                if (contour == null) {
                    EditResult.Refused(Refusal.NotFound)
                } else {
                    f(contour).map { changed ->
                        Keys.setShape(
                            d,
                            nodeId,
                            timeUs,
                            geometry.copy(
                                contours = geometry.contours.map { if (it.id == contourId) changed else it },
                            ),
                        )
                    }
                }
            }
        } else {
            // Outside recording the single edited contour is wrapped in a list, the form
            // Edits.editContour expects.
            Edits.editContour(d, nodeId, contourId) { c, _ -> f(c).map { listOf(it) } }
        }
        is ConstructionNode -> if (recording) {
            // Construction nodes take no shape keys, so they refuse while recording.
            EditResult.Refused(Refusal.NotFound)
        } else {
            // A construction node's only contour is its centreline, so contourId is not consulted
            // here.
            when (val result = f(n.spec.centreline)) {
                is EditResult.Ok -> EditResult.Ok(
                    d.copy(
                        nodes = Tree.map(d.nodes, nodeId) {
                            n.copy(spec = n.spec.copy(centreline = result.value))
                        },
                    ),
                )
                is EditResult.Refused -> result
            }
        }
        else -> EditResult.Refused(Refusal.NotFound)
    }

    /**
     * A refusal passes through unchanged, so f runs only on success.
     */
    private fun <T, R> EditResult<T>.map(f: (T) -> R): EditResult<R> = when (this) {
        is EditResult.Ok -> EditResult.Ok(f(value))
        is EditResult.Refused -> this
    }

    fun selectedPointCount(): Int = selectedPointKinds().size

    /**
     * Null when no point is active or the active points have mixed kinds.
     */
    fun selectedPointKind(): NodeKind? = selectedPointKinds().distinct().singleOrNull()

    /** Position of the single selected anchor, or null unless exactly one finite anchor is selected. */
    fun selectedAnchorPosition(): Vec2? {
        if (mode == Mode.Animate && !editingKeyShape) return null
        val target = pointsTarget() ?: return null
        if (Tree.isLocked(doc.nodes, target.id) || Tree.isHidden(doc.nodes, target.id)) return null
        // The world transform must be invertible because a move maps its world delta back to local
        // space.
        scene().world[target.id]?.takeIf(Affine::isInvertible) ?: return null
        val anchorId = activeAnchors.singleOrNull() ?: return null
        val geometry = pointsGeometry(target) ?: return null
        return geometry.contours
            .flatMap(Contour::anchors)
            .singleOrNull { it.id == anchorId }
            ?.p
            ?.takeIf(Vec2::isFinite)
    }

    /** Moves the single selected anchor to [position] in world space as one committed edit. */
    fun moveSelectedAnchorTo(position: Vec2): Boolean {
        // A move is refused during playback, a path cut, a live gesture or an open history
        // transaction.
        if (!position.isFinite() || playing || pathCut != null || gesture != null || history.inTransaction) {
            return false
        }
        val current = selectedAnchorPosition() ?: return false
        // An unchanged position commits nothing, so no empty history entry is made.
        if (position == current) return false
        val target = pointsTarget() ?: return false
        val world = scene().world[target.id]?.takeIf(Affine::isInvertible) ?: return false
        val anchorId = activeAnchors.singleOrNull() ?: return false
        val geometry = pointsGeometry(target) ?: return false
        // The anchor must sit in exactly one contour.
        val contour = geometry.contours.singleOrNull { it.anchors.any { anchor -> anchor.id == anchorId } }
            ?: return false
        // Only the linear part of the inverse applies to the delta. With a world scale of 2, a
        // world delta of (10, 0) becomes (5, 0) locally.
        val localDelta = world.inverse().applyVector(position - current)
        if (!localDelta.isFinite()) return false
        return commitResult("Point position") {
            editContourResult(it, target.id, contour.id) { source ->
                val moved = PathOps.moveAnchors(source, setOf(anchorId), localDelta)
                // A move that leaves any anchor non-finite is refused, not committed.
                if (moved.anchors.any { anchor -> !anchor.p.isFinite() }) {
                    EditResult.Refused(Refusal.NotFound)
                } else {
                    EditResult.Ok(moved)
                }
            }
        }
    }

    /** The [side] handle of the single selected anchor relative to it, or null when that handle is retracted. */
    fun selectedHandleOffset(side: HandleSide): Vec2? {
        selectedAnchorPosition() ?: return null
        val a = (pointsTarget() as? PathNode)?.geometry?.contours?.flatMap(Contour::anchors)?.singleOrNull { it.id == activeAnchors.singleOrNull() } ?: return null
        return (if (side == HandleSide.In) a.inH else a.outH).takeIf { !it.isZero() }
    }

    fun setSelectedHandleOffset(side: HandleSide, offset: Vec2) {
        if (!offset.isFinite() || selectedHandleOffset(side) == null) return
        val target = pointsTarget() as? PathNode ?: return
        val anchorId = activeAnchors.single()
        val contour = target.geometry.contours.first { c -> c.anchors.any { it.id == anchorId } }
        commit("Handle") { editContourOf(it, target.id, contour.id) { c -> PathOps.setHandle(c, anchorId, side, offset) } }
    }

    /**
     * Kinds are not deduplicated, so the list size is the active point count.
     */
    private fun selectedPointKinds(): List<NodeKind> {
        val target = pointsTarget() ?: return emptyList()
        if (Tree.isLocked(doc.nodes, target.id) || Tree.isHidden(doc.nodes, target.id)) return emptyList()
        val geometry = pointsGeometry(target) ?: return emptyList()
        return geometry.contours.flatMap(Contour::anchors)
            .filter { it.id in activeAnchors }
            .map(Anchor::kind)
    }

    /** Sets the kind of every active point in one committed edit. */
    fun setPointKind(kind: NodeKind) {
        val target = pointsTarget() ?: return
        if (Tree.isLocked(doc.nodes, target.id)) return
        val geometry = pointsGeometry(target) ?: return
        val anchors = geometry.contours.flatMap { contour ->
            contour.anchors
                .filter { it.id in activeAnchors }
                .map { anchor -> contour.id to anchor.id }
        }
        // With no active points, nothing is committed.
        if (anchors.isEmpty()) return
        commit("Point kind") { document ->
            var cursor = document
            anchors.forEach { (contourId, anchorId) ->
                cursor = editContourOf(cursor, target.id, contourId) {
                    PathOps.setKind(it, anchorId, kind)
                }
            }
            cursor
        }
    }

    /**
     * Deletes the active points from the first contour that holds one of them,
     * as one committed edit.
     */
    fun deleteActivePoints() {
        val target = pointsTarget() ?: return
        val selected = activeAnchors
        val geometry = pointsGeometry(target) ?: return
        // Only the first contour that holds an active point is edited.
        val contour = geometry.contours
            .firstOrNull { current -> current.anchors.any { it.id in selected } }
            ?: return
        commitResult("Delete point") {
            // After the first refusal, the remaining removals are skipped and the refusal is
            // carried through.
            selected.fold(EditResult.Ok(it) as EditResult<Document>) { result, anchorId ->
                if (result is EditResult.Ok) {
                    editContourResult(result.value, target.id, contour.id) { source ->
                        PathOps.removePoint(source, anchorId)
                    }
                } else result
            }
        }
        activeAnchors = emptySet()
    }

    /**
     * Opens or closes the contour holding an active point, or the first contour
     * when none is active.
     */
    fun toggleClosed() {
        if (recording) return
        val path = pointsTarget() as? PathNode ?: return
        val contour = path.geometry.contours.firstOrNull { current ->
            current.anchors.any { it.id in activeAnchors }
        } ?: path.geometry.contours.firstOrNull() ?: return
        val label = if (contour.closed) "Open shape" else "Close shape"
        commitResult(label) { source ->
            Edits.editContour(source, path.id, contour.id) { current, ids ->
                if (current.closed) {
                    // The contour opens at its first active anchor, or at null when none is
                    // active.
                    val active = activeAnchors.firstOrNull { anchorId ->
                        current.anchors.any { it.id == anchorId }
                    }
                    EditResult.Ok(listOf(PathOps.open(current, active, ids)))
                } else {
                    // The closing tolerance is 2 screen units in document space. At a viewport
                    // scale of 4 it is 0.5.
                    PathOps.close(current, 2.0 / viewport.scale)
                        .map { listOf(it) }
                }
            }
        }
    }


    /** The single active anchor's id when it is an end of an open contour, else null. */
    fun activeEnd(): String? {
        val set = pointsTarget() as? PathNode ?: return null
        val anchor = activeAnchors.singleOrNull() ?: return null
        val contour = set.geometry.contours.firstOrNull { c -> c.anchors.any { it.id == anchor } }
            ?: return null
        // A closed contour has no ends, so only an open contour's first or last anchor counts.
        return if (!contour.closed &&
            (contour.anchors.first().id == anchor || contour.anchors.last().id == anchor)
        ) anchor else null
    }

    /** Start joining from the active open end, if there is one. */
    fun startJoin() {
        // Ignored while recording.
        if (recording) return
        joinFrom = activeEnd()
    }

    /** Split the contour holding the single active anchor at that anchor. */
    fun splitAtActivePoint() {
        if (recording) return
        val set = pointsTarget() as? PathNode ?: return
        val anchor = activeAnchors.singleOrNull() ?: return
        val contour = set.geometry.contours.firstOrNull { c -> c.anchors.any { it.id == anchor } }
            ?: return
        // The active anchors are cleared only when the split committed.
        if (commitResult("Split") { d ->
                Edits.editContour(d, set.id, contour.id) { c, ids ->
                    PathOps.splitAt(c, anchor, ids)
                }
            }) activeAnchors = emptySet()
    }

    /**
     * Reverse the contour holding an active anchor, or the first contour when none is active.
     */
    fun reverseLine() {
        val target = pointsTarget() ?: return
        val geometry = pointsGeometry(target) ?: return
        // Falls back to the first contour when no anchor is active.
        val contour = geometry.contours.firstOrNull { c -> c.anchors.any { it.id in activeAnchors } }
            ?: geometry.contours.firstOrNull() ?: return
        commitResult("Reverse") { d ->
            editContourResult(d, target.id, contour.id) { c -> EditResult.Ok(c.reversed()) }
        }
    }

    /** Straighten or curve the selected segment(s). */
    fun straightenOrCurve(curve: Boolean) {
        val target = pointsTarget() ?: return
        val geometry = pointsGeometry(target) ?: return
        for (c in geometry.contours) {
            // Only the first selected anchor in this contour picks the segment.
            val selIdx = c.anchors.indexOfFirst { it.id in activeAnchors }
            if (selIdx < 0 || c.segmentCount == 0) continue
            // Anchor i starts segment i. The last anchor of an open contour starts no segment, so
            // it uses the one ending at it: with 3 anchors and 2 segments, anchor 2 maps to
            // segment 1.
            val seg = if (selIdx < c.segmentCount) selIdx else selIdx - 1
            // Each contour holding a selected anchor gets its own commit, and so its own undo
            // step. Only the first selected anchor in that contour counts.
            commit(if (curve) "Make curve" else "Straighten") { d ->
                editContourOf(d, target.id, c.id) { cc ->
                    if (curve) PathOps.curveSegment(cc, seg)
                    else PathOps.straightenSegment(cc, seg)
                }
            }
        }
    }

    // ---- gestures ----

    private fun finishStroke(g: Gesture.Draw) {
        // A tap or a stroke that never moves has fewer than two distinct points and makes no
        // shape, so it is dropped before any tool sees it.
        if (g.samples.map { it.p }.distinct().size < 2) return
        val stroke = RawStroke(g.samples.toList())
        when (g.tool) {
            Tool.Outline -> addCleaned(stroke, g, forceOpen = false)
            Tool.Motion -> addRoute(stroke, g)
            Tool.Frames -> addFrameStroke(stroke, g)
            Tool.Construct -> addConstruction(stroke, g)
            else -> {}
        }
    }

    /** Map from the parent's coordinate space into its local frame: identity at the top
     *  level; otherwise the inverse of that parent's world transform, when invertible. */
    private fun parentSpaceToLocal(parent: String?): Affine =
        parent?.let { scene().world[it] }?.takeIf { it.isInvertible }?.inverse() ?: Affine.IDENTITY

    /** A raw stroke re-expressed in [toLocal]'s frame. Carrying the *raw* points keeps the
     *  restore-raw faithful and recleanable. */
    private fun localRaw(raw: RawStroke, toLocal: Affine): RawStroke =
        RawStroke(raw.samples.map { s -> toLocal.apply(s.p).let { v -> s.copy(v.x, v.y) } })

    /** The style a pen/cleaned path should carry: fill only if the user opted in. */
    private fun newStyle(closed: Boolean) =
        app.zenveto.core.doc.Style(
            fill = if (closed && fillShapes) app.zenveto.core.doc.Paint(color) else null,
            stroke = app.zenveto.core.doc.Paint(outlineColor),
            strokeWidth = outlineWidth,
            brush = style.brush, pressure = pressureBrush71, brushPresetId = style.brushPresetId,
        )

    // ---- the pen ----

    /** Place a pen anchor at [p], or close the draft when [p] closes it. */
    private fun penDown(p: Vec2): Gesture {
        // The close test runs before adding, so a tap near the start closes the draft instead of
        // placing a duplicate anchor there.
        if (Pen.closesAt(penDraft, p, tolerance)) return Gesture.PenClose
        penDraft = Pen.add(penDraft, p, penIds)
        return Gesture.PenPull(true)
    }

    /** Finish the draft into one editable PathNode (a vector you can re-point and split).
     *  The whole draft is one undo step. Lands in the current frame. */
    fun finishPen(close: Boolean) {
        val draft = penDraft ?: return
        // The draft is cleared first, so it is dropped even when Pen.finish returns no contour.
        penDraft = null
        val contour = Pen.finish(draft, close) ?: return
        val toLocal = parentSpaceToLocal(entered)
        var id = ""
        commit("Draw with pen") { d ->
            val (out, nid) = Edits.addNew(d, entered) { ids ->
                val c = Contour(
                    ids.contour(),
                    contour.anchors.map { it.copy(id = ids.anchor()).transformed(toLocal) },
                    contour.closed,
                )
                PathNode(
                    id = ids.node(), name = if (contour.closed) "Shape" else "Line",
                    geometry = PathGeometry.of(c),
                    style = newStyle(contour.closed),
                )
            }
            id = nid
            out
        }
        selection = listOf(id)
    }

    /** True when the draft can close into a shape. */
    fun penCanClose(): Boolean = penDraft?.let { Pen.canClose(it) } == true

    private fun addCleaned(raw: RawStroke, g: Gesture.Draw, forceOpen: Boolean) {
        val local = localRaw(raw, parentSpaceToLocal(g.parent))
        var newId = ""
        commit("Draw outline") { d ->
            val ids = IdGen(d.nextId)
            val r = StrokeCleaner.clean(local, ids, CleanupOptions(g.assistance, g.zoom, forceOpen))
                ?: return@commit d
            // The cleaner drew ids from this generator, so nextId moves past them and later ids
            // cannot collide.
            val committed = d.copy(nextId = ids.next)
            val (out, id) = Edits.addNew(committed, g.parent) { addIds ->
                val closed = r.contour.closed
                PathNode(
                    id = addIds.node(), name = if (closed) "Shape" else "Line",
                    geometry = PathGeometry.of(r.contour),
                    style = newStyle(closed),
                    origin = PathOrigin.Drawn(local, g.assistance, r.recognized),
                )
            }
            newId = id
            out
        }
        if (newId.isNotEmpty()) selection = listOf(newId)
    }

    /** Replace a drawn item's shape with the stroke that was drawn, as one undoable step. */
    fun restoreRawFor(id: String) {
        commitResult("Use what I drew") { d -> Edits.restoreRaw(d, id) }
    }

    /** Draw a construction ribbon: the cleaned stroke becomes the spine of a
     *  *ConstructionNode*, not a stamped outline, and its width is a constant, zoom-corrected
     *  baseline. Lands in the current frame. */
    private fun addConstruction(raw: RawStroke, g: Gesture.Draw) {
        val local = localRaw(raw, parentSpaceToLocal(g.parent))
        var newId = ""
        commit("Construct") { d ->
            val ids = IdGen(d.nextId)
            // Ribbons always use gentle cleanup and stay open, whatever the gesture's own
            // assistance is.
            val r = StrokeCleaner.clean(local, ids, CleanupOptions(Assistance.GentleCleanup, g.zoom, true))
                ?: return@commit d
            val committed = d.copy(nextId = ids.next)
            val (out, id) = Edits.addNew(committed, g.parent) { addIds ->
                ConstructionNode(
                    id = addIds.node(), name = "Ribbon",
                    spec = ConstructionSpec(
                        centreline = r.contour,
                        width = constructWidth / g.zoom.coerceAtLeast(0.2),   // constant, zoom-corrected
                        taperEnd = 0.3,                                            // tapered ends
                    ),
                    style = app.zenveto.core.doc.Style(app.zenveto.core.doc.Paint(color), null),
                )
            }
            newId = id
            out
        }
        if (newId.isNotEmpty()) selection = listOf(newId)
    }

    /** The selected construction ribbon (single selection), or null. */
    fun constructionTarget(): ConstructionNode? =
        (selection.singleOrNull()?.let { doc.find(it) }) as? ConstructionNode

    /** World positions of the width-station handles of the selected ribbon. */
    fun stationHandles(): List<Vec2> {
        val node = constructionTarget() ?: return emptyList()
        val world = scene().world[node.id] ?: return emptyList()
        // Stations with no frame are skipped, so this list can be shorter than the station list.
        return node.spec.stations.mapNotNull { st ->
            stationHandle(node.spec, st.at)?.let { world.apply(it) }
        }
    }

    /** The active station's index when it belongs to the selected ribbon and is in range. */
    fun activeStationIndex(): Int? {
        val node = constructionTarget() ?: return null
        // activeStation is a (node id, index) pair. It is ignored when it names another node or an
        // index no longer in range.
        return activeStation
            ?.takeIf { it.first == node.id && it.second in 0 until node.spec.stations.size }
            ?.second
    }

    private fun stationHandle(spec: ConstructionSpec, at: Double): Vec2? {
        val (c, n) = Construction.frameAt(spec, at) ?: return null
        // The handle sits on the normal at the spine's offset plus the first half-width, so for a
        // centre (0,0), normal (0,1), offset 1 and half-width 2 it lands at (0,3).
        return c + n * (spec.offset + Construction.halfWidths(spec, at).first.toDouble())
    }



    /** Grabs an existing width station near [p], or adds a new one where [p] is close to the construction. */
    private fun stationDown(p: Vec2, scene: EvaluatedScene): Gesture? {
        val n = constructionTarget() ?: return null
        // Locked constructions cannot get or move stations.
        if (Tree.isLocked(doc.nodes, n.id)) return null
        val w = scene.world[n.id]?.takeIf { it.isInvertible } ?: return null
        val toLocal = w.inverse()
        n.spec.stations.forEachIndexed { i, st ->
            val h = stationHandle(n.spec, st.at)?.let { w.apply(it) }
            if (h != null && h.distanceTo(p) <= tolerance) {
                activeStation = n.id to i
                history.begin("Change width")
                return Gesture.Station(n.id, i, st.at, false, toLocal)
            }
        }
        val (u, dist) = Construction.nearest(n.spec, toLocal.apply(p)) ?: return null
        // Adding needs the point within half the grab tolerance. The tolerance is turned into
        // local units through the inverse transform, so zoom and scale are respected.
        if (dist > toLocal.applyVector(Vec2(tolerance / 2, 0.0)).length) return null
        val (spec, index) = WidthStations.add(n.spec, u)
        history.begin("Add width point")
        // Only previewed here. The edit stays open in the history entry begun above until the
        // gesture ends.
        doc = history.preview { d -> d.copy(nodes = Tree.map(d.nodes, n.id) { n.copy(spec = spec) }) }
        activeStation = n.id to index
        return Gesture.Station(n.id, index, u, true, toLocal)
    }

    private fun stationEdit(d: Document, g: Gesture.Station, p: Vec2): Document {
        val n = d.find(g.nodeId) as? ConstructionNode ?: return d
        // Re-add a station created by this gesture so its index is valid in [d].
        val spec0 = if (g.added) WidthStations.add(n.spec, g.at).first else n.spec
        val (c, nrm) = Construction.frameAt(spec0, g.at) ?: return d
        val across = g.toLocal.apply(p).minus(c).dot(nrm)
        // Distance from the offset line is taken on either side, so dragging across it mirrors
        // rather than going negative. E.g. offset 2 and across -3 give 2 + 5 = 7.
        val f = WidthStations.factorFor(spec0, g.at, spec0.offset + abs(across - spec0.offset)) ?: return d
        return d.copy(nodes = Tree.map(d.nodes, n.id) { n.copy(spec = WidthStations.setFactor(spec0, g.index, f)) })
    }

    fun removeActiveStation() {
        val n = constructionTarget() ?: return
        val i = activeStationIndex() ?: return
        commit("Remove width point") { d ->
            d.copy(nodes = Tree.map(d.nodes, n.id) { n.copy(spec = WidthStations.remove(n.spec, i)) })
        }
        // The old index no longer matches once the station is removed.
        activeStation = null
    }

    fun updateConstruction(
        f: (ConstructionSpec) -> ConstructionSpec,
        label: String = "Change shape",
        live: Boolean = false
    ) {
        val n = selection.singleOrNull()?.let { doc.find(it) } as? ConstructionNode ?: return
        change(live, label) { d -> d.copy(nodes = Tree.map(d.nodes, n.id) { n.copy(spec = f(n.spec)) }) }
    }

    /** Canvas action of the newer drawing panels (TextPanel73, PixelToolPanel74, ...). */
    var drawingAction73 by mutableStateOf(DrawingAction73.Normal)
    fun activatePaintAction73(action: DrawingAction73) { drawingAction73 = action }

    /** Text block being written with TextPanel73; finishing adds it to the drawing as a text group. */
    var textDraft73 by mutableStateOf(TextSpec73()); private set
    fun updateText73(next: TextSpec73) { if (next.valid()) textDraft73 = next }
    fun deleteText73() { textDraft73 = TextSpec73() }
    fun finishText73(keep: Boolean) {
        val t = textDraft73
        if (keep && t.text.isNotBlank()) commit("Add text") { d -> Edits.addNew(d, null) { ids -> GroupNode(ids.node(), "Text", emptyList(), text73 = t) }.first }
        deleteText73()
    }

    /** Paint selection area of the newer drawing panels (LassoActionStrip, SelectionActionsPanel). */
    var paintBoundary73 by mutableStateOf<PathGeometry?>(null)
    var paintOperation73 by mutableStateOf(PaintRegion.Operation.Set)
    var selectionTransformMessage85 by mutableStateOf("")
    var wandGap77 by mutableStateOf(false)
    fun clearPaintBoundary73() { paintBoundary73 = null }
    /** The area becomes the rest of the artboard. */
    fun invertPaintBoundary73() {
        val b = paintBoundary73 ?: return
        val page = PathGeometry.of(Primitives.rectangle(0.0, 0.0, doc.artboard.width, doc.artboard.height, IdGen()))
        paintBoundary73 = if (b.contours.isEmpty()) page
            else (BooleanEngine.apply(BooleanOp.Subtract, listOf(page, b), IdGen()) as? BooleanOutcome.Shape)?.geometry ?: PathGeometry.EMPTY
    }
    fun openToolParameters96() { panel = Panel.Tool }

    /** Magic wand / eyedropper detection settings (DetectionPanel84); defaults from DetectionSettings73. */
    var opacityBoundary73 by mutableStateOf(DetectionSettings73().opacity)
    var detectionStrength73 by mutableStateOf(DetectionSettings73().strength)
    var detectionExpansion73 by mutableStateOf(DetectionSettings73().expansion)
    var detectionReference73 by mutableStateOf(DetectionSettings73().reference)
    var specificReference73 by mutableStateOf(DetectionSettings73().specific)
    var wandUnpainted77 by mutableStateOf(false)
    var wandContinuous77 by mutableStateOf(false)
    var wandUnderLine87 by mutableStateOf(false)
    fun resetDetection73() {
        val d = DetectionSettings73()
        opacityBoundary73 = d.opacity; detectionStrength73 = d.strength; detectionExpansion73 = d.expansion
        detectionReference73 = d.reference; specificReference73 = d.specific
    }
    /** The layer [reference] names: the selection's top-level node, layer [specific], or none for the canvas. */
    private fun referenceNode73(reference: Reference73, specific: String?): SceneNode? = when (reference) {
        Reference73.Current -> selection.firstOrNull()?.let { doc.find(topLevelOf(it)) }
        Reference73.Specific -> specific?.let { doc.find(it) }
        Reference73.Canvas -> null
    }
    /** The layer the detection samples. */
    fun detectionReferenceNode84(): SceneNode? = referenceNode73(detectionReference73, specificReference73)
    /** The sampled layer alone in the drawing (the whole drawing for the canvas), for its thumbnail. */
    fun detectionReferencePreview84(): Document = detectionReferenceNode84()?.let { doc.copy(nodes = listOf(it)) } ?: doc

    /** Comic frame layout of the selected group (ComicFramePanel73). */
    val frameDraft73: ComicFrames73? get() = (selection.singleOrNull()?.let { doc.find(it) } as? GroupNode)?.comicFrames73
    /** Lays [next] out on the selected group; false when it is invalid or leaves a panel no room. */
    fun updateFrame73(next: ComicFrames73): Boolean {
        val g = selection.singleOrNull()?.let { doc.find(it) } as? GroupNode ?: return false
        if (!next.valid() || next.cells.any { next.geometry(it).contours.isEmpty() }) return false
        commit("Comic frame") { d -> d.copy(nodes = Tree.map(d.nodes, g.id) { next.applyTo(g) }) }
        return true
    }

    // Tool panels 73-98:
    /** Drawing settings (DrawingSettingsPanel): gestures, quick eyedropper, view options. */
    var twoFingerUndo by mutableStateOf(true)
    var threeFingerRedo by mutableStateOf(true)
    var quickEyedropper by mutableStateOf(false)
    var customEyedropperDelay by mutableStateOf(false)
    var eyedropperDelaySeconds by mutableStateOf(0.5f)
    var viewRotationEnabled by mutableStateOf(true)
    var viewReference by mutableStateOf(false)
    var interpolateZoom by mutableStateOf(true)
    /** Display when zoomed in: null follows the canvas, false smooth, true pixelated. */
    var viewPixelated by mutableStateOf<Boolean?>(null)
    var suggestPhotoCrop by mutableStateOf(true)

    /** The layer the pixel tools work on: the selection's top-level node. */
    private fun pixelLayer74(): SceneNode? = selection.firstOrNull()?.let { doc.find(topLevelOf(it)) }
    /** The pixel tools are ready when that layer is a picture (a pixel copy). */
    fun pixelReady74(): Boolean = (pixelLayer74() as? RasterNode)?.reference == false
    var pixelMessage74 by mutableStateOf(""); private set
    /**
     * Renders the layer alone into a picture (at most 2048 px a side) stored as a project asset, adds it
     * as a new layer and selects it; [hideOriginal] hides the vector original, which stays in the drawing.
     */
    fun preparePixelLayer74(hideOriginal: Boolean = true) {
        val layer = pixelLayer74()
        val lang = AppLanguage.current(getApplication())
        if (layer == null || layer is RasterNode) {
            pixelMessage74 = starText(lang, "Select a layer to copy.", "Sélectionnez un calque à copier.", "Selecciona una capa para copiar.")
            return
        }
        val alone = doc.copy(nodes = listOf(layer))
        val scale = pixelScale74()
        val bitmap = SceneRenderer.renderBitmap(alone, evaluator.evaluate(alone, timeUs, Purpose.Export), scale.toFloat(), true)
        val gen = IdGen(doc.nextId)
        val asset = storePixels74(gen, bitmap)
        if (asset == null) {
            pixelMessage74 = starText(lang, "The pixel copy could not be saved.", "La copie pixel n’a pas pu être enregistrée.", "No se pudo guardar la copia de píxeles.")
            return
        }
        var copyId = ""
        commit("Pixel copy") { d ->
            val shown = if (hideOriginal) d.copy(nodes = Tree.map(d.nodes, layer.id) { it.withBase(visible = false) }) else d
            val (out, id) = Edits.addNew(shown.copy(nextId = maxOf(d.nextId, gen.next), assets = d.assets + asset), null) { ids ->
                RasterNode(ids.node(), layer.name, asset.id, bitmap.width, bitmap.height, transform = Transform(sx = 1 / scale, sy = 1 / scale))
            }
            copyId = id
            out
        }
        bitmap.recycle()
        if (copyId.isNotEmpty()) selection = listOf(copyId)
        pixelMessage74 = ""
    }
    /** Smudge and blur brushes (PixelToolPanel74): each keeps its own settings. */
    private var smudgeSettings74 by mutableStateOf(PixelBrush74.Settings())
    private var blurSettings74 by mutableStateOf(PixelBrush74.Settings())
    fun activePixelSettings74(): PixelBrush74.Settings = if (drawingAction73 == DrawingAction73.Blur) blurSettings74 else smudgeSettings74
    fun updatePixelSettings74(next: PixelBrush74.Settings) {
        if (!next.valid()) return
        if (drawingAction73 == DrawingAction73.Blur) blurSettings74 = next else smudgeSettings74 = next
    }
    /** Liquify pen (SpecialPenSettingsPanel, LiquifyPenControls). */
    var specialSettings75 by mutableStateOf(Liquify75.Settings())
    fun selectSpecialMode75(mode: Liquify75.Mode) { specialSettings75 = specialSettings75.copy(mode = mode) }
    /** Bucket fill (BucketPanel76, BucketActionStrip): mode, detection settings and the layer it reads. */
    var bucketMode76 by mutableStateOf(Bucket76.Mode.Fill); private set
    fun selectBucketMode76(mode: Bucket76.Mode) { bucketMode76 = mode }
    fun bucketSurround76(): Boolean = bucketMode76 == Bucket76.Mode.SurroundFill || bucketMode76 == Bucket76.Mode.SurroundEraser
    private var bucket76 by mutableStateOf(Bucket76.Settings())
    fun bucketSettings76(): Bucket76.Settings = bucket76
    fun updateBucket76(next: Bucket76.Settings) { if (next.strength in 0..255 && next.expansion in -20..20) bucket76 = next }
    fun resetBucket76() { bucket76 = Bucket76.Settings() }
    var bucketReference76 by mutableStateOf(Reference73.Current)
    var bucketSpecific76 by mutableStateOf<String?>(null)
    fun bucketReferenceNode76(): SceneNode? = referenceNode73(bucketReference76, bucketSpecific76)
    fun bucketReferencePreview76(): Document = bucketReferenceNode76()?.let { doc.copy(nodes = listOf(it)) } ?: doc
    /** Pictures are made at the artboard size, at most 2048 px a side. */
    private fun pixelScale74(): Double = minOf(1.0, 2048.0 / maxOf(doc.artboard.width, doc.artboard.height))
    /** Stores [bitmap] as a PNG asset of the project; null when it can't be written. */
    private fun storePixels74(gen: IdGen, bitmap: android.graphics.Bitmap): app.zenveto.core.doc.Asset? {
        val png = java.io.ByteArrayOutputStream().also { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        return runCatching { library.importAsset(gen.id("asset"), png.inputStream(), "image/png", "pixels.png") }.getOrNull()
    }
    /** A layer's pixels over the artboard: a picture layer's own, any other layer rendered alone. */
    private class Pixels74(val argb: IntArray, val width: Int, val height: Int)
    private fun layerPixels74(layer: SceneNode): Pixels74? {
        val bitmap = if (layer is RasterNode) {
            val asset = doc.assets.firstOrNull { it.id == layer.assetId } ?: return null
            val bytes = runCatching { library.assetFile(asset).readBytes() }.getOrNull() ?: return null
            android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        } else {
            val alone = doc.copy(nodes = listOf(layer))
            SceneRenderer.renderBitmap(alone, evaluator.evaluate(alone, timeUs, Purpose.Export), pixelScale74().toFloat(), true)
        }
        val argb = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(argb, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        bitmap.recycle()
        return Pixels74(argb, bitmap.width, bitmap.height)
    }
    /** The selection area as pixels of a [width] x [height] picture of the artboard (rings joined, even-odd). */
    private fun boundaryMask74(boundary: PathGeometry, width: Int, height: Int): PaintRegion {
        val sx = width / doc.artboard.width
        val sy = height / doc.artboard.height
        val points = boundary.contours.filter { it.closed }.flatMap { c ->
            val ring = c.flatten(0.25).map { Vec2(it.x * sx, it.y * sy) }
            if (ring.isEmpty()) ring else ring + ring.first()
        }
        return PaintRegion.lasso(width, height, points)
    }

    /** Drawing move (DrawingMoveWindow): the pose given to the layer, canvas or selected area, and the warp modes. */
    data class MovePose(val x: Float = 0f, val y: Float = 0f, val zoom: Float = 100f, val angle: Float = 0f)
    var drawingMovePose by mutableStateOf(MovePose()); private set
    fun updateDrawingMove(pose: MovePose) { if (pose.zoom in 10f..400f && pose.angle in -180f..180f) drawingMovePose = pose }
    var perspectiveMoveActive by mutableStateOf(false); private set
    var meshMoveActive by mutableStateOf(false); private set
    /** Perspective on or off; either way the mesh form is left. */
    fun setPerspectiveMove(on: Boolean) { perspectiveMoveActive = on; meshMoveActive = false }
    fun setMeshMove() { meshMoveActive = true; perspectiveMoveActive = false }
    /** Warping works on a picture of the artboard, so a side over 2048 px can't be warped. */
    val perspectiveMoveError: Boolean get() = (perspectiveMoveActive || meshMoveActive) && maxOf(doc.artboard.width, doc.artboard.height) > 2048
    var perspectiveOptions by mutableStateOf(PerspectiveOptions()); private set
    fun changePerspectiveOptions(next: PerspectiveOptions) {
        if (next.repeatX in 0.25f..4f && next.repeatY in 0.25f..4f && next.phaseX in 0f..100f && next.phaseY in 0f..100f) perspectiveOptions = next
    }
    fun resetPerspectiveMove() { perspectiveOptions = PerspectiveOptions(); drawingMovePose = MovePose() }
    var meshOptions by mutableStateOf(MeshOptions()); private set
    fun changeMeshOptions(next: MeshOptions) {
        if (next.columns in 1..8 && next.rows in 1..8 && next.smoothness in 0..100 && next.drawOrder in 1..2) meshOptions = next
    }
    /** A move of the paint selection area always moves that area. */
    val drawingMoveIsLasso: Boolean get() = paintBoundary73 != null
    var drawingMoveCanvas by mutableStateOf(false); private set
    fun setDrawingMoveTarget(canvas: Boolean) { drawingMoveCanvas = canvas }
    var showDrawingMoveFrame by mutableStateOf(true)

    /** Paint selection actions (SelectionActionsPanel): they work on the pixels of the selection's layer. */
    val selectionLayerId: String? get() = pixelLayer74()?.id
    val canClearSelectionLayer: Boolean get() = selectionLayerId != null && layerCommandsReady94() && !frameEditing73 && !textEditing73
    /**
     * The selection area becomes the layer's painted pixels, or with [colour] those within [tolerance]
     * (0..255 per channel) of it; false when the layer has no such pixels.
     */
    fun selectLayerPixels(colour: Long? = null, tolerance: Int = 0): Boolean {
        val px = pixelLayer74()?.let(::layerPixels74) ?: return false
        val target = colour?.toInt()
        fun near(c: Int, t: Int) = (0..16 step 8).all { abs(((c shr it) and 0xFF) - ((t shr it) and 0xFF)) <= tolerance }
        val mask = PaintRegion.matching(px.width, px.height) { x, y ->
            val c = px.argb[y * px.width + x]
            (c ushr 24) != 0 && (target == null || near(c, target))
        }
        val area = RegionContours73.geometry(mask, doc.artboard.width, doc.artboard.height, IdGen())
        if (area.contours.isEmpty()) return false
        paintBoundary73 = area
        return true
    }
    /** Grows (or with a negative [amount], shrinks) the selection area by [amount] px. */
    fun resizePaintSelection(amount: Int) {
        val b = paintBoundary73 ?: return
        val grown = Region.toRegion(b, 0.25).buffer(amount.toDouble())
        paintBoundary73 = Region.toGeometry(grown, IdGen(), maxOf(doc.artboard.width, doc.artboard.height))
    }
    /** The pixels last copied: a picture of the artboard, transparent outside the copied area. */
    private var paintClipboard74 by mutableStateOf<Pixels74?>(null)
    val hasPaintClipboard: Boolean get() = paintClipboard74 != null
    /** Cutting takes pixels out of a picture layer, so it needs one and an area. */
    val canCutPaintSelection: Boolean get() = paintBoundary73 != null && pixelReady74() && layerCommandsReady94()
    /** Copies the layer's pixels inside the selection area (all of them without one); [cut] also clears them from a picture layer. */
    fun copyPaintSelection(cut: Boolean): Boolean {
        val layer = pixelLayer74() ?: return false
        if (cut && layer !is RasterNode) return false
        val px = layerPixels74(layer) ?: return false
        val mask = paintBoundary73?.let { boundaryMask74(it, px.width, px.height) }
        val copied = IntArray(px.argb.size) { i -> if (mask == null || mask.contains(i % px.width, i / px.width)) px.argb[i] else 0 }
        if (copied.none { (it ushr 24) != 0 }) return false
        paintClipboard74 = Pixels74(copied, px.width, px.height)
        if (cut && layer is RasterNode) {
            val rest = IntArray(px.argb.size) { i -> if (copied[i] != 0) 0 else px.argb[i] }
            val bitmap = android.graphics.Bitmap.createBitmap(rest, px.width, px.height, android.graphics.Bitmap.Config.ARGB_8888)
            val gen = IdGen(doc.nextId)
            val asset = storePixels74(gen, bitmap) ?: return false
            commit("Cut") { d ->
                d.copy(nextId = maxOf(d.nextId, gen.next), assets = d.assets + asset,
                    nodes = Tree.map(d.nodes, layer.id) { (it as? RasterNode)?.copy(assetId = asset.id) ?: it })
            }
        }
        return true
    }
    /** Pastes the copied pixels as a new picture layer over the artboard and selects it. */
    fun pastePaintSelection(): Boolean {
        val clip = paintClipboard74 ?: return false
        val bitmap = android.graphics.Bitmap.createBitmap(clip.argb, clip.width, clip.height, android.graphics.Bitmap.Config.ARGB_8888)
        val gen = IdGen(doc.nextId)
        val asset = storePixels74(gen, bitmap) ?: return false
        var pasted = ""
        commit("Paste") { d ->
            val (out, id) = Edits.addNew(d.copy(nextId = maxOf(d.nextId, gen.next), assets = d.assets + asset), null) { ids ->
                RasterNode(ids.node(), "Paste", asset.id, clip.width, clip.height,
                    transform = Transform(sx = doc.artboard.width / clip.width, sy = doc.artboard.height / clip.height))
            }
            pasted = id
            out
        }
        if (pasted.isEmpty()) return false
        selection = listOf(pasted)
        return true
    }

    /** Draws a motion guide and, if a non-guide node is selected, attaches its top-level node to it. */
    private fun addRoute(raw: RawStroke, g: Gesture.Draw) {
        val follower = selection.firstOrNull { id ->
            val it = doc.find(id)
            it != null && !(it is PathNode && it.role == PathRole.MotionGuide)
        }?.let { topLevelOf(it) }
        var routeId = ""
        commit("Draw route") { d ->
            val gen = IdGen(d.nextId)
            val r = StrokeCleaner.clean(raw, gen, CleanupOptions(Assistance.GentleCleanup, g.zoom, true))
                ?: return@commit d
            // The cleaner has already drawn ids from gen, so nextId moves past them before more
            // ids are made.
            val (withRoute, id) = Edits.addNew(d.copy(nextId = gen.next), null) { ids ->
                PathNode(
                    ids.node(), "Route", PathGeometry.of(r.contour),
                    Style(stroke = Paint(0xFFFF63B2), strokeWidth = 3.0), PathRole.MotionGuide
                )
            }
            routeId = id
            if (follower != null) {
                val animation = withRoute.animation
                // The follower's other attachments are dropped so it follows only this route. If
                // attaching fails, the route is kept and the old attachments stay.
                val cleared = withRoute.copy(
                    animation = animation.copy(
                        attachments = withRoute.animation.attachments.filter { it.targetId != follower }
                    )
                )
                Edits.attach(cleared, follower, id) {
                    it.copy(
                        startUs = timeUs, durationUs = 2_000_000L, playback = Playback.Once,
                        easing = Easing.EASE_IN_OUT
                    )
                }.getOrNull()?.first?.let { return@commit it }
            }
            withRoute
        }
        // routeId stays empty when cleaning gave nothing, and the selection is then left as it
        // was.
        if (routeId.isNotEmpty()) selection = listOf(follower ?: routeId)
    }

    private fun topLevelOf(id: String): String = Tree.ancestors(doc.nodes, id)?.firstOrNull()?.id ?: id

    fun selectedFrames(): FrameSequenceNode? =
        selection.firstNotNullOfOrNull { doc.find(it) as? FrameSequenceNode }

    fun currentFrameIndex(seq: FrameSequenceNode): Int =
        Evaluator.frameIndex(seq, if (mode == Mode.Animate) timeUs else 0L) ?: 0

    private fun addFrameStroke(raw: RawStroke, g: Gesture.Draw) {
        val seqId = g.frameSeq ?: return
        val seq = doc.find(seqId) as? FrameSequenceNode ?: return
        // Without an invertible world transform, the stroke is taken as already local.
        val toLocal = scene().world[seqId]?.takeIf { it.isInvertible }?.inverse() ?: Affine.IDENTITY
        val local = localRaw(raw, toLocal)
        val index = currentFrameIndex(seq)
        commit("Draw on frame") { d ->
            val gen = IdGen(d.nextId)
            val r = StrokeCleaner.clean(local, gen, CleanupOptions(Assistance.GentleCleanup, g.zoom, true))
                ?: return@commit d
            val node = PathNode(
                gen.node(), "Stroke", PathGeometry.of(r.contour),
                Style(stroke = Paint(color), strokeWidth = 4.0)
            )
            // nextId is advanced after the insert so the ids used by the stroke are not handed out
            // again.
            Edits.addToFrame(d, seqId, index, node).copy(nextId = gen.next)
        }
    }

    fun addFrameSequence() {
        var id = ""
        commit("Add frames") { d ->
            val (out, nid) = Edits.addNew(d, entered) { ids ->
                FrameSequenceNode(ids.node(), "Frames", listOf(Frame(ids.id("f"))), 8.0)
            }
            id = nid
            out
        }
        selection = listOf(id)
    }

    fun frameAction(add: Boolean, duplicate: Boolean) {
        val seq = selectedFrames() ?: return
        val i = currentFrameIndex(seq)
        if (add) {
            commit(if (duplicate) "Copy frame" else "New frame") { Edits.addFrame(it, seq.id, i, duplicate) }
            // Jump to the start of the frame after the current one.
            val units = seq.frames.take(i + 1).sumOf { it.hold.coerceAtLeast(1) }
            // Units become microseconds at the sequence fps. E.g. holds [1, 2] with i = 1 at 8 fps
            // give 375000, and the extra 1 lands just past the boundary.
            seek(seq.startUs + (units * 1e6 / seq.fps).toLong() + 1L)
        } else {
            commit("Delete frame") { Edits.deleteFrame(it, seq.id, i) }
        }
    }

    private fun makeShape(a: Vec2, b: Vec2, ids: IdGen): Contour {
        val r = Rect.EMPTY.include(a).include(b)
        return when (shapeKind) {
            ShapeKind.Rect -> Primitives.rectangle(r.minX, r.minY, r.width, r.height, ids)
            ShapeKind.Ellipse -> Primitives.ellipse(r.center, r.width / 2, r.height / 2, 0.0, ids)
            ShapeKind.Star -> Primitives.star(
                r.center, maxOf(r.width, r.height) / 2, maxOf(r.width, r.height) / 5, 5, 0.0, ids
            )
            ShapeKind.Polygon -> Primitives.polygon(r.center, maxOf(r.width, r.height) / 2, 6, 0.0, ids)
        }
    }

    private fun addShape(a: Vec2, b: Vec2) {
        val toLocal = parentSpaceToLocal(entered)
        var id = ""
        commit("Add shape") { d ->
            val (out, nid) = Edits.addNew(d, entered) { ids ->
                PathNode(
                    ids.node(), shapeKind.name,
                    PathGeometry.of(makeShape(toLocal.apply(a), toLocal.apply(b), ids)),
                    newStyle(true),
                    origin = PathOrigin.Primitive(shapeKind.name, listOf(a.x, a.y, b.x, b.y))
                )
            }
            id = nid
            out
        }
        selection = listOf(id)
    }

    fun combineAvailability(): Refusal? = Edits.combineAvailability(doc, selection)

    fun combinePreview(): BooleanOutcome? =
        if (combineAvailability() == null) Edits.previewCombine(doc, evaluator, selection, combineOp) else null

    fun swapOperands() {
        // Rotates the selection, so [a, b, c] becomes [b, c, a]. With two items this swaps them.
        if (selection.size >= 2) selection = selection.drop(1) + selection.first()
    }


    // ---- Selection -----------------------------------------------------------

    fun applyCombine(
    ) {
        // Filled in by the edit lambda; it is only read when the commit reports success.
        var id = ""
        if (
            commitResult("Combine") { d ->
                    Edits.combine(d, selection, combineOp).map { id = it.second; it.first }
                }
        ) {
            selection = listOf(id)
            announce(R.string.done_combined)
        }
    }

    fun convertSelected(
    ) {
        val id = selection.singleOrNull() ?: return
        if (commitResult("Convert to path") { Edits.convertToPath(it, evaluator, id) })
            announce(R.string.done_converted)
    }

    /** The selected boolean, which the Combine tool edits live: operation and operand order as a preview. */
    fun liveBoolean(): BooleanNode? = if (tool == Tool.Combine) selection.singleOrNull()?.let { doc.find(it) } as? BooleanNode else null

    fun booleanEditingOperation(): BooleanOp? = liveBoolean()?.op

    private var booleanReversed = false

    fun setBooleanPreview(op: BooleanOp) {
        val b = liveBoolean() ?: return
        livePreview("Boolean") { BooleanEditing.draft(it, b.id, op, booleanReversed) ?: it }
    }

    fun swapBooleanSources() {
        val b = liveBoolean() ?: return
        booleanReversed = !booleanReversed
        setBooleanPreview(b.op)
    }

    fun applyBooleanPreview() { booleanReversed = false; endLive() }

    fun cancelBooleanPreview() {
        booleanReversed = false
        if (history.inTransaction) { history.cancel(); refresh() }
    }

    /** Releases the selected boolean and selects its former operands. */
    fun releaseSelected() {
        // The boolean is captured before the edit because its operand ids must come from the node as
        // it was; the edit itself is given only the id.
        val b = selection.singleOrNull()?.let { doc.find(it) } as? BooleanNode ?: return
        if (commitResult("Bring back originals") { Edits.releaseBoolean(it, b.id) })
            selection = b.children.map { it.id }
    }

    fun restoreSelected() {
        selection.singleOrNull()?.let { id ->
            commitResult("Bring back originals") { Edits.restoreSource(it, id) }
        }
    }

    fun deleteSelected() {
        // A snapshot of the selection is taken before the edit runs.
        val ids = selection.toSet()
        if (commitResult("Delete") { Edits.remove(it, ids) }) {
            selection = emptyList()
            announce(R.string.done_deleted)
        }
    }

    /**
      * Delete the route itself. [keepMotion] keeps the motion of the attached
      * object; otherwise the object is detached.
      */
    fun deleteRoute(id: String, keepMotion: Boolean) {
        commitResult("Delete route") {
            Edits.deleteGuide(
                it,
                id,
                if (keepMotion) Edits.GuideDeletion.KeepRoute else Edits.GuideDeletion.Detach,
                timeUs
            )
        }
        // The selection is cleared whatever the commit result.
        selection = emptyList()
    }

    fun duplicateSelected(
    ) {
        var created = listOf<String>()
        commit("Duplicate") { d ->
            Edits.duplicate(d, selection, app.zenveto.core.geom.Vec2(24.0, 24.0))
                .also { created = it.second }
                .first
        }
        // This is whatever the edit lambda stored; it stays empty if that lambda never ran.
        selection = created
    }

    fun groupSelected(
    ) {
        var gid = ""
        if (commitResult("Group") { d ->
                Edits.group(d, selection).map { gid = it.second; it.first }
            }) selection = listOf(gid)
    }

    fun ungroupSelected(
    ) {
        val g = selection.singleOrNull()?.let { doc.find(it) } as? GroupNode ?: return
        // Child ids are read before ungrouping, so the new selection can be set from them once the
        // group is gone.
        val kids = g.children.map { it.id }
        if (commitResult("Ungroup") { Edits.ungroup(it, g.id) }) selection = kids
    }

    /** Z-order for the whole selection at once — one history entry. */
    fun reorder(o: Edits.Order) = commit("Order") { Edits.reorderMany(it, selection.toSet(), o) }

    /**
      * Whether this node can move one step up or down among its siblings.
      * Locked nodes can't move.
      */
    fun canReorder(id: String, up: Boolean): Boolean {
        if (Tree.isLocked(doc.nodes, id)) return false
        // The last ancestor is the parent. A top-level node has no parent, so its siblings are the
        // document's own node list.
        val siblings = Tree.ancestors(doc.nodes, id)?.lastOrNull()?.children ?: doc.nodes
        // An id missing from its sibling list can't move.
        val i = siblings.indexOfFirst { it.id == id }.takeIf { it >= 0 } ?: return false
        // "Up" means a higher index. With three siblings, index 2 can't go up and index 0 can't go
        // down.
        return if (up) i < siblings.lastIndex else i > 0
    }

    /** Moves one layer a step; does nothing when it can't move. */
    fun reorderLayer(id: String, up: Boolean) {
        if (!canReorder(id, up)) return
        commit("Layer order") { Edits.reorder(it, id, if (up) Edits.Order.Forward else Edits.Order.Backward) }
    }

    fun flip(horizontal: Boolean) {
        // Selection bounds must be non-empty. Their centre is the flip axis, so the selection is
        // mirrored in place.
        val c = selectionBounds().takeUnless { it.isEmpty }?.center ?: return
        commit("Flip") {
            if (horizontal) Edits.flipHorizontal(it, selection, c) else Edits.flipVertical(it, selection, c)
        }
    }

    fun align(a: Edits.Align) = commit("Align") { Edits.align(it, evaluator, selection, a) }
    fun distribute(horizontal: Boolean) =
        commit("Distribute") { Edits.distribute(it, evaluator, selection, horizontal) }

    fun setLocked(id: String, locked: Boolean) {
        commit(if (locked) "Lock" else "Unlock") { Edits.setLocked(it, id, locked) }
        // Locked objects leave the selection.
        if (locked) selection = selection - id
    }

    fun setVisible(id: String, visible: Boolean) {
        commit(if (visible) "Show" else "Hide") { Edits.setVisible(it, id, visible) }
        if (!visible) selection = selection - id
    }

    fun lockOthers(
    ) {
        // Only the first selected object is kept unlocked.
        val s = selection.firstOrNull() ?: return
        commit("Lock the rest") { Edits.lockOthers(it, s) }
    }

    // Layer panel 72:
    /** The blend mode the layer mode menu previews, or null. */
    var blendHover by mutableStateOf<LayerBlend?>(null)
    /** The paint selection lasso is in use. */
    var paintLasso73 by mutableStateOf(false)
    fun beginPaintLasso85() { paintLasso73 = true }
    val textEditing73: Boolean get() = drawingAction73 == DrawingAction73.Text
    val frameEditing73: Boolean get() = drawingAction73 == DrawingAction73.ComicFrame
    /** Layer commands wait while the animation plays or records. */
    fun layerCommandsReady94() = !playing && !recording
    private fun editLayerGroup72(id: String, label: String, f: (GroupNode) -> GroupNode) =
        commit(label) { d -> d.copy(nodes = Tree.map(d.nodes, id) { (it as? GroupNode)?.let(f) ?: it }) }
    /** A layer can clip to the one below it, so the bottom layer can't. */
    fun canClipLayer(id: String) = doc.nodes.indexOfFirst { it.id == id } > 0
    fun toggleLayerClipping(id: String) = editLayerGroup72(id, "Clipping") { it.copy(clipToLayerBelow = !it.clipToLayerBelow) }
    fun toggleLayerAlphaLock(id: String) = editLayerGroup72(id, "Alpha lock") { it.copy(alphaLocked = !it.alphaLocked) }
    fun setLayerBlend(id: String, mode: LayerBlend) = editLayerGroup72(id, "Layer mode") { it.copy(layerBlend = mode) }
    /** Sets the paper colour; null leaves the background transparent. */
    fun canvasPaper94(argb: Long?) = commit("Background") { it.copy(artboard = it.artboard.copy(paper = argb?.let(::Paint))) }
    fun changeCanvas73(kind: String) = commit("Flip canvas") {
        when (kind) { "horizontal" -> CanvasEdits73.flipHorizontal(it); "vertical" -> CanvasEdits73.flipVertical(it); else -> it }
    }
    fun clearLayer94(id: String) = commit("Clear layer") { LayerCommands94.clear(it, id) }
    fun invertLayer94(id: String) = commit("Invert layer") { LayerCommands94.invert(it, id) }
    fun deleteLayer94(id: String) = commit("Delete layer") { LayerCommands94.delete(it, id) }
    fun moveLayer94(id: String) { selectOnly(id); chooseTool(Tool.Select) }
    fun flipLayer94(id: String, horizontal: Boolean) { selectOnly(id); flip(horizontal) }
    fun renameLayer94(id: String, name: String) = commit("Rename") { Edits.rename(it, id, name) }
    private fun commitLayer72(label: String, edit: (Document) -> Pair<Document, String?>) {
        var made: String? = null
        commit(label) { d -> edit(d).let { (next, id) -> made = id; next } }
        made?.let(::selectOnly)
    }
    fun mergeLayer72(id: String) = commitLayer72("Merge down") { LayerEdits72.mergeDown(it, id) }
    fun duplicateLayer72(id: String) = commitLayer72("Duplicate layer") { LayerEdits72.duplicate(it, id, "${it.find(id)?.name} copy") }
    /** Adds an empty layer (a folder when [folder]) just above [aboveId], or on top. */
    fun addDrawingLayer68(aboveId: String?, name: String = "Layer ${doc.nodes.size + 1}", folder: Boolean = false) =
        commitLayer72(if (folder) "Add folder" else "Add layer") { d ->
            val gen = IdGen(d.nextId)
            val layer = GroupNode(gen.node(), name, emptyList(), isLayer = !folder)
            val at = d.nodes.indexOfFirst { it.id == aboveId } + 1
            Edits.add(d, layer, null, if (at > 0) at else Int.MAX_VALUE).copy(nextId = gen.next) to layer.id
        }
    /** Adds a layer holding a copy of everything visible on the canvas. */
    fun addLayerFromCanvas(aboveId: String?) {
        val ids = doc.nodes.filter { it.visible }.map { it.id }
        if (ids.isNotEmpty()) commitLayer72("Layer from canvas") { d ->
            val (copied, made) = Edits.duplicate(d, ids, Vec2.ZERO)
            when (val r = Edits.group(copied, made, "Canvas")) { is EditResult.Ok -> r.value; is EditResult.Refused -> d to null }
        }
    }
    fun previewLayerOpacity94(id: String, value: Float) = livePreview("Layer opacity") { LayerEdits72.opacity(it, id, value.toDouble()) }
    /** Moves the layer to [displayIndex], counted from the top, within the open gesture. */
    fun previewLayerOrder94(id: String, displayIndex: Int) = livePreview("Layer order") { LayerEdits72.moveTo(it, id, displayIndex) }
    fun finishLayerGesture94() = endLive()
    /** Adds a picked photo to the drawing; [asLayer] puts it on a layer of its own. */
    fun importDrawingImage69(name: String, mime: String, asLayer: Boolean, open: () -> InputStream) {
        val document = doc.id
        viewModelScope.launch(Dispatchers.IO) {
            val picked = runCatching {
                open().use { stream ->
                    library.importAsset("image-${System.currentTimeMillis().toString(36)}", stream, mime.ifBlank { "image/*" }, name, Long.MAX_VALUE) { _, file ->
                        android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
                            .also { android.graphics.BitmapFactory.decodeFile(file.path, it) }
                    }
                }
            }.getOrNull()
            withContext(ui) {
                val (asset, size) = picked ?: return@withContext
                if (doc.id != document || size.outWidth <= 0 || size.outHeight <= 0) return@withContext
                commitLayer72("Add photo") { d ->
                    val gen = IdGen(d.nextId)
                    val photo = RasterNode(gen.node(), name, asset.id, size.outWidth, size.outHeight)
                    val node = if (asLayer) GroupNode(gen.node(), name, listOf(photo), isLayer = true) else photo
                    Edits.add(d.copy(assets = d.assets + asset, nextId = gen.next), node) to node.id
                }
            }
        }
    }

    // ---- Style ---------------------------------------------------------------

    /**
      * While recording, the selected object's paint for the current target (an
      * open path uses its outline); otherwise the panel's colour.
      */
    fun targetColour(): Long {
        // This only applies with a single selected object that has the relevant paint; otherwise the
        // panel colour is returned.
        if (recording) selectedStyle()?.let {
            val g = selection.singleOrNull()?.let { id -> doc.find(id) as? PathNode }
            val open = g != null && !Keys.geometryAt(doc, g, timeUs).allClosed
            (if (paintTarget == PaintTarget.Outline || open) it.stroke else it.fill)?.let { p -> return p.argb }
        }
        return if (paintTarget == PaintTarget.Fill) color else outlineColor
    }

    fun setColour(c: Long, live: Boolean = false) {
        if (paintTarget == PaintTarget.Fill) color = c else outlineColor = c
        if (selection.isEmpty()) return
        change(
            live,
            "Colour"
        ) { d ->
            // Recording: key the colour at this moment for each selected object
            // (FillColor where it has a fill and is closed, StrokeColor otherwise);
            // styles stay untouched.
            if (recording) {
                // Each key is set on the running document, so later objects are evaluated with the earlier
                // keys already applied.
                selection.fold(d) { acc, id ->
                    val node = acc.find(id)
                    val item = evaluator.evaluate(acc, timeUs).items.firstOrNull { it.nodeId == id }
                    val paint = item?.style?.let { if (paintTarget == PaintTarget.Outline) it.stroke else it.fill }
                    // FillColor is keyed only when the target is not Outline, the object has a fill at this
                    // moment, and it is either not a path or a path whose geometry is closed. Every other
                    // case keys StrokeColor.
                    val p = if (paintTarget != PaintTarget.Outline && paint != null &&
                        (node !is PathNode || Keys.geometryAt(acc, node, timeUs).allClosed)
                    ) AnimProperty.FillColor else AnimProperty.StrokeColor
                    Keys.setValue(acc, evaluator, id, p, timeUs, c.toDouble())
                }
            } else restyle(d) { node, s ->
                // An open path takes the colour as its outline.
                if (paintTarget == PaintTarget.Outline) s.copy(stroke = Paint(c))
                else if (node is PathNode && !node.geometry.allClosed) s.copy(stroke = Paint(c))
                else s.copy(fill = Paint(c))
            }
        }
    }

    /**
      * Remove whichever paint the target slot carries. Removing the last
      * remaining paint is refused, and a message says so.
      */
    fun clearPaint(
    ) {
        // Paints can't be removed while recording.
        if (recording) return
        var refusedWithMessage = false
        commit(if (paintTarget == PaintTarget.Fill) "No fill" else "No outline") { d ->
            restyle(d) { _, s ->
                val next =
                    if (paintTarget == PaintTarget.Fill) s.copy(fill = null) else s.copy(stroke = null)
                // Clearing would leave neither fill nor outline, so the style is kept as it is and only
                // the flag is raised.
                if (next.fill == null && next.stroke == null) {
                    refusedWithMessage = true
                    s
                } else next
            }
        }
        // The message is shown after the commit, once the lambda has had its chance to set the flag.
        if (refusedWithMessage) showMessage(R.string.needs_fill_or_outline)
    }

    fun setOutlineWidth(w: Double, live: Boolean = false) {
        // Outline width isn't changed while recording.
        if (recording) return
        outlineWidth = w
        if (selection.isNotEmpty()) {
            change(live, "Outline width") { d -> restyle(d) { _, s -> s.copy(strokeWidth = w) } }
        }
    }

    // Colour wheel: a drag previews its colour in one live step, its end commits that step and a
    // cancelled drag drops it and restores the colour from before the drag.
    fun previewDrawingColour94(c: Long) = setColour(c, live = true)
    fun finishDrawingColour94() = endLive()
    fun cancelDrawingColour94(before: Long) {
        if (history.inTransaction) { history.cancel(); refresh() }
        if (paintTarget == PaintTarget.Fill) color = before else outlineColor = before
    }

    fun selectedStyle(
    ): Style? {
        // In Animate mode, the style as evaluated at the current moment rather
        // than the base object's.
        val id = selection.singleOrNull()
        if (mode == Mode.Animate && id != null) {
            // If no evaluated item exists for the selection, this falls back to the base style.
            scene().items.firstOrNull { it.nodeId == id }?.style?.let { return it }
        }
        return baseSelectedStyle()
    }

    private fun baseSelectedStyle(
    ): Style? = when (val node = selection.singleOrNull()?.let { doc.find(it) }) {
        is PathNode -> node.style
        is ConstructionNode -> node.style
        is BooleanNode -> node.style
        else -> null
    }

    private fun restyle(d: Document, f: (SceneNode, Style) -> Style): Document {
        var nodes = d.nodes
        // Nodes without a style, such as groups, pass through unchanged.
        for (id in selection) nodes = Tree.map(nodes, id) { node ->
            when (node) {
                is PathNode -> node.copy(style = f(node, node.style))
                is ConstructionNode -> node.copy(style = f(node, node.style))
                is BooleanNode -> node.copy(style = f(node, node.style))
                else -> node
            }
        }
        return d.copy(nodes = nodes)
    }

    // ---- Motion --------------------------------------------------------------

    /** The attachment that targets the first selected object or its top-level object. */
    fun attachmentForSelection(
    ): PathAttachment? {
        val id = selection.firstOrNull() ?: return null
        val top = topLevelOf(id)
        return doc.animation.attachments.firstOrNull {
            // An attachment on the enclosing top-level object also counts.
            it.targetId == id || it.targetId == top
        }
    }

    fun updateAttachment(
        live: Boolean = false,
        f: (PathAttachment) -> PathAttachment
    ) {
        val a = attachmentForSelection() ?: return
        change(
            live,
            "Motion"
        ) { Edits.updateAttachment(it, a.id, f) }
    }

    fun detachSelected() {
        val a = attachmentForSelection() ?: return
        commitResult("Stop following") { Edits.detach(it, a.id, timeUs) }
    }

    // ---- Motion 65: routes, centres, weather, forces -------------------------

    fun availableRoutes65(): List<PathNode> = doc.allNodes().filterIsInstance<PathNode>().filter { it.role == PathRole.MotionGuide }.toList()

    fun assignRoute65(guideId: String) { commit("Motion route") { RouteEditing65.assign(it, selection, guideId) ?: it } }

    fun selectRouteFollowers65(guideId: String) { selection = doc.animation.attachments.filter { it.guideId == guideId }.map { it.targetId } }

    fun detachRoutes65() {
        commit("Stop following") { d ->
            d.animation.attachments.filter { it.targetId in selection }.fold(d) { acc, a -> (Edits.detach(acc, a.id, timeUs) as? EditResult.Ok)?.value ?: acc }
        }
    }

    fun canEditCenter65(): Boolean = selection.size == 1 && canDeselectObject() &&
        !Tree.isLocked(doc.nodes, selection[0]) && !Tree.isHidden(doc.nodes, selection[0])

    /** The pivot, or with [mass] the mass centre (the pivot while none is set), in world space. */
    fun centerWorld65(mass: Boolean): Vec2? {
        val n = selection.singleOrNull()?.let { doc.find(it) } ?: return null
        val local = (if (mass) doc.animation.centers.firstOrNull { it.targetId == n.id }?.massCenter else null) ?: n.transform.pivot
        return scene().world[n.id]?.apply(local)
    }

    fun setCenterWorld65(p: Vec2, mass: Boolean) {
        val id = selection.singleOrNull() ?: return
        val local = scene().world[id]?.takeIf(Affine::isInvertible)?.inverse()?.apply(p) ?: return
        commit(if (mass) "Mass centre" else "Pivot") { (if (mass) MotionCenters65.mass(it, id, local) else MotionCenters65.pivot(it, id, local)) ?: it }
    }

    /** Puts the centre at a fraction of the selection's bounds: (0.5, 0.5) is the middle. */
    fun centerPreset65(fx: Double, fy: Double, mass: Boolean) {
        val b = selectionBounds()
        if (!b.isEmpty) setCenterWorld65(Vec2(b.minX + fx * b.width, b.minY + fy * b.height), mass)
    }

    fun resetMassCenter65() {
        val id = selection.singleOrNull() ?: return
        commit("Mass centre") { MotionCenters65.mass(it, id, null) ?: it }
    }

    fun canWeather65(): Boolean = !playing && canStartPreviewPlayback()

    fun addWeather65(kind: WeatherKind65, name: String) { commit("Weather") { Weather65.add(it, kind, name) ?: it } }

    fun changeWeather65(e: WeatherEffect65) { commit("Weather") { Weather65.put(it, e) ?: it } }

    fun removeWeather65(id: String) {
        commit("Weather") { d -> d.copy(animation = d.animation.copy(weather = d.animation.weather.filterNot { it.id == id })) }
    }

    fun canEditForce(): Boolean = canEditCenter65() && (doc.find(selection[0]) as? PathNode)?.role != PathRole.MotionGuide

    /** The selected object's motion effect. */
    fun motionEffect(): MotionEffect? = selection.singleOrNull()?.let { id -> doc.animation.effects.firstOrNull { it.targetId == id } }

    /** Gives the selected object [p]'s motion and bakes it into keys, replacing the motion of an earlier preset. */
    fun applyMotionPreset(p: MotionPreset) {
        val id = selection.singleOrNull() ?: return
        commit("Motion preset") { d ->
            val old = d.animation.effects.firstOrNull { it.targetId == id }
            val base = if (old != null && old.bakedTrackIds.isNotEmpty()) EffectBaking.restore(d, old.id) ?: d else d
            val ids = IdGen(base.nextId)
            val e = EffectPhysics.preset(base.animation.effects.firstOrNull { it.targetId == id }
                ?: MotionEffect(ids.id("effect"), id, durationUs = base.animation.durationUs.coerceAtMost(2_000_000L)), p)
            EffectEdits.put(base.copy(nextId = ids.next), e)?.let { EffectBaking.bake(it, e.id) } ?: d
        }
    }



    private var canvasW = 0f
    private var canvasH = 0f

    /** The tilt the user dialled in, before any snapping, so the finger keeps driving an
     *  already-snapped rotation instead of fighting the snap. */
    private var rawRot = 0f

    /** The framing saved on entering the inset layout, restored on leaving it. */
    private var insetViewport: Viewport? = null
    private var insetCanvasW = 0f
    private var insetCanvasH = 0f
    private var insetRawRot = 0f
    private var wasInset = false

    fun setFps(seq: FrameSequenceNode, fps: Double, live: Boolean) {
        change(live, "Frame rate") { Edits.updateFrames(it, seq.id) { s -> s.copy(fps = fps) } }
    }

    /** Track the canvas size. Entering the inset layout saves the framing and centres the selection;
     *  leaving it restores the saved framing, shifted to the new canvas size. */
    fun layoutCanvas(widthPx: Float, heightPx: Float, inset: Boolean = false) {
        // Ignores unmeasured or collapsed sizes, so the fit scale never divides by zero.
        if (widthPx <= 0f || heightPx <= 0f) return
        val oldW = canvasW
        val oldH = canvasH
        // Returns when neither the size nor the inset mode changed, so repeated layout passes
        // leave the framing alone.
        if (oldW == widthPx && oldH == heightPx && wasInset == inset) return
        // The saved size is the one from before this call; canvasW and canvasH are overwritten
        // just below.
        if (inset && !wasInset) {
            insetViewport = viewport
            insetCanvasW = oldW
            insetCanvasH = oldH
            insetRawRot = rawRot
        }
        val restore = if (!inset && wasInset) insetViewport else null
        val entering = inset && !wasInset
        wasInset = inset
        canvasW = widthPx; canvasH = heightPx
        if (restore != null) {
            // Cleared so a later exit from inset cannot reapply this framing a second time.
            insetViewport = null
            rawRot = insetRawRot
            if (restore.fitted) {
                fitView(widthPx, heightPx)
            } else {
                // Shifted by half the size change so the same document point stays centred; an
                // 800px inset canvas growing to 1000px adds 100 to ox.
                viewport = restore.copy(
                    ox = restore.ox + (widthPx - insetCanvasW) / 2f,
                    oy = restore.oy + (heightPx - insetCanvasH) / 2f,
                )
            }
        } else if (viewport.fitted) {
            fitView(widthPx, heightPx)
        } else if (entering && selection.isNotEmpty()) {
            val bounds = selectionBounds()
            if (!bounds.isEmpty) {
                val p = viewport.toScreen(bounds.center)
                viewport = viewport.copy(
                    ox = viewport.ox + widthPx / 2f - p.x.toFloat(),
                    oy = viewport.oy + heightPx / 2f - p.y.toFloat(),
                )
            }
        } else if (oldW > 0f && oldH > 0f) {
            viewport = viewport.copy(
                ox = viewport.ox + (widthPx - oldW) / 2f,
                oy = viewport.oy + (heightPx - oldH) / 2f,
            )
        }
    }

    /** Fit the artboard to the available canvas, leaving a margin. */
    fun fitView(widthPx: Float, heightPx: Float) {
        canvasW = widthPx; canvasH = heightPx
        val ab = doc.artboard
        // 0.92 leaves a 4% margin on each side; a 1000x800 canvas with a 500x500 artboard gives
        // 1.6 * 0.92 = 1.472, ox 132, oy 32.
        val s = (min(widthPx / ab.width, heightPx / ab.height) * 0.92f).toFloat()
        viewport = Viewport(((widthPx - ab.width * s) / 2f).toFloat(), ((heightPx - ab.height * s) / 2f).toFloat(), s, true)
        rawRot = 0f
    }

    /** Re-fit the artboard to the last measured canvas. A no-op before the canvas has been
     *  measured. */
    fun refit() {
        if (canvasW > 0f) fitView(canvasW, canvasH)
    }

    /** The view's magnification as a percentage of "fit to the canvas" — 100% means the document
     *  fills its window. Expressed against the fit zoom, not scale 1, so the readout reads the
     *  relationship to the document rather than to an absolute pixel density. */
    fun zoomPercent(): Int {
        val ab = doc.artboard
        // Before measurement there is no fit scale to compare against, so it reports 100.
        if (canvasW <= 0f) return 100
        // Uses the same formula as fitView, so a fitted view reads 100% apart from float
        // truncation.
        val fit = min(canvasW / ab.width, canvasH / ab.height) * 0.92f
        return (viewport.scale / fit * 100).toInt()
    }

    /** Apply a two-finger gesture's pan, pinch and twist about the held centre. Rotation snaps to
     *  square angles with a small magnet, but the raw tilt keeps accumulating so the view still
     *  turns smoothly through the snap points. */
    fun transformView(panX: Float, panY: Float, zoom: Float, cx: Float, cy: Float, rotation: Float = 0f) {
        val v = viewport
        val s = (v.scale * zoom).coerceIn(0.05f, 64f)
        // The ratio after clamping, so a clamped pinch does not move the offset further than the
        // scale changed. At scale 60 with zoom 2, s is 64 and k is about 1.067.
        val k = s / v.scale
        if (viewRotationEnabled) rawRot += rotation
        val q = PI.toFloat() / 2f
        val snapped = Math.round(rawRot / q) * q
        // Magnetic rather than quantised: within five degrees of a square angle the view locks to
        // it; any deliberate turn overcomes it and flows past.
        val rot = if (abs(rawRot - snapped) < Math.toRadians(5.0).toFloat()) snapped else rawRot
        // The step is measured from the rotation actually shown, not from rawRot, so entering or
        // leaving a snap turns the view by exactly the visible jump.
        val dr = (rot - v.rot).toDouble()
        // The origin's offset from the held centre is scaled and then rotated about that centre,
        // so the point under the fingers stays put before the pan is added.
        val dx = (v.ox - cx) * k; val dy = (v.oy - cy) * k
        viewport = Viewport(
            cx + (dx * cos(dr) - dy * sin(dr)).toFloat() + panX,
            cy + (dx * sin(dr) + dy * cos(dr)).toFloat() + panY,
            s, false, rot,
        )
    }

    /** The rendered tilt in whole degrees, wrapped to (-180, 180] so 358° reads as -2°. */
    fun rotationDegrees(): Int {
        // Kotlin's % keeps the sign of the dividend, so -190 stays -190 here and the next line
        // wraps it to 170.
        val deg = Math.toDegrees(viewport.rot.toDouble()).roundToInt() % 360
        return if (deg > 180) deg - 360 else if (deg <= -180) deg + 360 else deg
    }

    /** Zoom the view to fill the canvas with the current selection. */
    fun zoomToSelection() {
        if (selection.isEmpty()) return
        focusBounds(selectionBounds())
    }

    /** Zoom the view to fill the canvas with the element being reshaped. */
    fun zoomToPoints() {
        focusBounds((pointsTarget() ?: return).let { pointsGeometry(it)?.bounds() } ?: return)
    }

    /** True when the vector points being reshaped are tighter than the handles can grab
     *  comfortably. */
    fun handlesCrowded(): Boolean {
        return pointsGeometry(pointsTarget() ?: return false)?.let { Selection.handlesCrowded(it, tolerance) } ?: false
    }

    /** Frame the view on a doc-space rectangle with a margin, and close any open panel. */
    private fun focusBounds(b: Rect) {
        if (b.isEmpty || canvasW <= 0f || canvasH <= 0f) return
        // Keeps a 40px margin on each side, with at least 40px of usable room. The doc size is
        // floored at 1 so a zero-width or zero-height line still gives a finite scale.
        val scale = min(
            (canvasW - 80f).coerceAtLeast(40f) / b.width.coerceAtLeast(1.0),
            (canvasH - 80f).coerceAtLeast(40f) / b.height.coerceAtLeast(1.0),
        )
        val s = scale.toFloat().coerceIn(0.02f, 32f)
        // Dropping the saved inset framing means leaving the inset layout keeps this focus instead
        // of restoring the old view.
        insetViewport = null
        viewport = Viewport(
            canvasW / 2f - (b.center.x * s).toFloat(),
            canvasH / 2f - (b.center.y * s).toFloat(),
            s,
            false,
        )
        panel = Panel.None
    }

    fun distance(a: Vec2, b: Vec2): Double = hypot(a.x - b.x, a.y - b.y)

    /** The pointer gesture in progress on the canvas. */
    private sealed class Gesture {
        class Anchor(val nodeId: String, val contourId: String, val anchorId: String, val start: Vec2, val toLocal: Affine) : Gesture()
        class Move(val start: Vec2, val ids: List<String>, val bounds: Rect, val targets: List<Rect>) : Gesture()
        class Marquee(val start: Vec2) : Gesture()
        class Lasso(val points: MutableList<Vec2>) : Gesture()
        class Tap(val at: Vec2) : Gesture()
        class Scale(val pivot: Vec2, val start: Vec2, val ids: List<String>) : Gesture()
        class Stretch(val pivot: Vec2, val start: Vec2, val ids: List<String>, val horizontal: Boolean) : Gesture()
        /** Dragging to rotate the selection round its centre. */
        class Rotate(val center: Vec2, val start: Vec2, val ids: List<String>) : Gesture()
        /** Dragging the transform pivot to a new position. */
        class Pivot(val before: Pair<List<String>, Vec2>?) : Gesture()
        class ShapeDrag(val start: Vec2) : Gesture()
        class Station(val nodeId: String, val index: Int, val at: Double, val added: Boolean, val toLocal: Affine) : Gesture()
        class Handle(val nodeId: String, val contourId: String, val anchorId: String, val side: HandleSide, val toLocal: Affine) : Gesture()
        /** Dragging the pen's next handle out from its anchor. */
        class PenPull(val placed: Boolean) : Gesture()
        /** The pen hovering over its own start to close the path. */
        object PenClose : Gesture()
        class Draw(
            val samples: MutableList<StrokeSample>,
            val tool: Tool,
            val parent: String?,
            val frameSeq: String?,
            val zoom: Double,
            val assistance: Assistance,
        ) : Gesture()
    }

    // Home and journal screens (ArtJournal69, TweenProjectDialog, Change*Callback, HomeAnimationDock68):
    internal val homeWorkspace = HomeWorkspace(app.filesDir)
    internal var homeSpace68 by mutableStateOf(HomeWorkspace.HomeSpace.Drawings)
    var uiLanguage68 by mutableStateOf("en")
    val welcomeStyle69 by lazy { homeWorkspace.nextArtStyle69(4) }
    var homeMotion68 by mutableStateOf(homeWorkspace.motion()); private set
    fun changeHomeMotion68(on: Boolean) { homeWorkspace.setMotion(on); homeMotion68 = on }
    var darkHome69 by mutableStateOf(homeWorkspace.darkHome()); private set
    var menuTheme by mutableStateOf(homeWorkspace.menuTheme()); private set
    fun changeDarkHome69(on: Boolean) { homeWorkspace.setDarkHome(on); darkHome69 = on }
    var galleryFrames by mutableStateOf(homeWorkspace.galleryFrames()); private set
    fun changeGalleryFrames(on: Boolean) { homeWorkspace.setGalleryFrames(on); galleryFrames = on }
    var homeAppearance68 by mutableStateOf(homeWorkspace.appearanceColours(menuTheme)); private set
    fun changeMenuTheme(theme: HomeWorkspace.MenuTheme) { homeWorkspace.setMenuTheme(theme); menuTheme = theme; homeAppearance68 = homeWorkspace.appearanceColours(theme) }
    fun changeHomeAppearanceColour(part: HomeWorkspace.AppearanceColour, argb: Long) { homeWorkspace.setAppearanceColour(part, argb, menuTheme); homeAppearance68 = homeWorkspace.appearanceColours(menuTheme) }
    var deletedGalleryOpen by mutableStateOf(false)
    /** The trashed projects; read with [projects], so a restore or delete refreshes it. */
    val deletedProjects: List<ProjectLibrary.Entry> get() = projects.let { library.trashed() }
    fun projectHome68(entry: ProjectLibrary.Entry): HomeWorkspace.HomeSpace = homeWorkspace.category(entry.id)
    /** Takes a project out of the Trash; its id, or null when it can't come back. */
    fun restore(id: String): String? = id.takeIf { library.restore(it) }?.also { reloadProjectsNow() }
    /** The section's projects, in the order the user dragged them into. */
    fun galleryProjects(section: HomeWorkspace.HomeSpace): List<ProjectLibrary.Entry> {
        val order = galleryOrderSeq.let { homeWorkspace.galleryOrder(section) }
        return projects.filter { homeWorkspace.category(it.id) == section }.sortedBy { order.indexOf(it.id).let { i -> if (i < 0) Int.MAX_VALUE else i } }
    }
    fun moveGalleryProject(section: HomeWorkspace.HomeSpace, id: String, targetId: String) {
        val ids = galleryProjects(section).map { it.id }.toMutableList()
        val to = ids.indexOf(targetId)
        if (to < 0 || !ids.remove(id)) return
        ids.add(to, id)
        homeWorkspace.setGalleryOrder(section, ids)
        galleryOrderSeq++
    }
    private var galleryOrderSeq by mutableStateOf(0)
    // Inspiration photos kept in the home's Inspo section.
    private val inspoDir = File(app.filesDir, "inspo")
    var inspo68 by mutableStateOf(emptyList<File>()); private set
    fun refreshInspo68() { inspo68 = inspoDir.listFiles()?.filter { it.isFile }?.sortedByDescending { it.lastModified() }.orEmpty() }
    fun addInspo68(name: String, open: () -> InputStream) {
        inspoDir.mkdirs()
        val safe = File(name).name.replace(Regex("[^A-Za-z0-9._-]"), "_")
        val out = generateSequence(0) { it + 1 }.map { File(inspoDir, if (it == 0) safe else "$it-$safe") }.first { !it.exists() }
        runCatching { open().use { input -> out.outputStream().use { input.copyTo(it) } } }.onFailure { out.delete() }
        refreshInspo68()
    }
    fun deleteInspo68(name: String) { File(inspoDir, File(name).name).delete(); refreshInspo68() }
    var transparencyDark98 by mutableStateOf(false); private set
    @JvmName("changeTransparencyDark98") fun setTransparencyDark98(dark: Boolean) { transparencyDark98 = dark }
    fun createTweenProject(name: String, width: Int, height: Int, fps: Int, paper: Paint?) {
        if (!saveBeforeLeaving()) return
        val d = library.create(name, Artboard(CanvasPreset.clamp(width.toDouble()), CanvasPreset.clamp(height.toDouble()), paper), ProjectIntent.Animation)
        show(d.copy(animation = d.animation.copy(fps = fps)).also(library::save))
    }
    val drawingJournal69 = DrawingJournal69(File(app.filesDir, "drawing-journal"))
    fun homeFrameSequence68(): FrameSequenceNode? = selectedFrames() ?: doc.allNodes().firstNotNullOfOrNull { it as? FrameSequenceNode }
    fun selectHomeFrame68(index: Int) {
        val seq = homeFrameSequence68() ?: return
        selection = listOf(seq.id)
        seek(seq.startUs + (seq.frames.take(index).sumOf { it.hold.coerceAtLeast(1) } * 1e6 / seq.fps).toLong() + 1L)
    }
    fun addHomeFrame68() { homeFrameSequence68()?.let { selection = listOf(it.id); frameAction(add = true, duplicate = false) } }

    // Drawing bottom bar 93:
    /** The current brush (BrushPicker): its kind and catalogue preset, carried by new strokes. */
    var style by mutableStateOf(Style()); private set
    var pressureBrush71 by mutableStateOf(false)
    fun selectBrushPreset(id: String) { style = style.copy(brushPresetId = id) }
    fun updateBrushKind(kind: app.zenveto.core.doc.BrushKind71) { style = style.copy(brush = kind, brushPresetId = null) }
    /** Canvas guides (DrawingViewGuides). */
    var viewGrid by mutableStateOf(false)
    var viewGridSpacing by mutableStateOf(32f)
    var viewManuscript by mutableStateOf(false)
    var viewManuscriptMargin by mutableStateOf(0.1f)
    /** A photo being placed on the canvas; the drawing bar's editing actions wait until it is set down. */
    var placingPhoto70 by mutableStateOf<String?>(null)
    /** The stroke eraser and its size; the bar's size slider edits it while the eraser is on. */
    var strokeEraser68 by mutableStateOf(false)
    var eraserSize71 by mutableStateOf(24.0)
    /** The pen's pixel tool and the pixel tools of PixelToolPanel74. */
    var pixelTool72 by mutableStateOf(PixelTool.Single)
    fun isPixelTool74() = drawingAction73 == DrawingAction73.Smudge || drawingAction73 == DrawingAction73.Blur || drawingAction73 == DrawingAction73.SpecialPen
    /** Each pixel tool has settings in the tool panel: hardness, blur radius, liquify. */
    fun hasToolParameters96() = isPixelTool74()
    /** The file holding raster node [id]'s pixels, when [id] is a raster node. */
    fun pixelImage(id: String): File? = (doc.find(id) as? app.zenveto.core.doc.RasterNode)?.let { n -> doc.assets.firstOrNull { it.id == n.assetId } }?.let(library::assetFile)
    // Drawing preview 69 / star editor:
    /** The gallery drawing that DrawingPreview69 shows; null when no preview is open. */
    var previewEntry69 by mutableStateOf<ProjectLibrary.Entry?>(null)
    fun previewProject69(entry: ProjectLibrary.Entry) { previewEntry69 = entry }
    /** The crop rectangle that the star editor's trim and size fields copy. */
    var cropRect81 by mutableStateOf<Rect?>(null)
    fun toast69(text: String) = android.widget.Toast.makeText(getApplication(), text, android.widget.Toast.LENGTH_SHORT).show()
}

private const val ROTATE_HANDLE_GAP_PX = 36
private const val NEAR_ZERO = 1e-9
/**
 * 50 shl 20 = 52,428,800 bytes.
 */
private const val MAX_SOUND_BYTES = 50L shl 20 // nhận 50MB
/**
 * In microseconds: 10 × 60,000,000 = 600,000,000.
 */
private const val MAX_SOUND_US = 10L * 60_000_000 // 10 phút
private const val WAVEFORM_BARS = 240
