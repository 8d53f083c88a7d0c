package app.zenveto.studio.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import app.zenveto.core.anim.EvaluatedScene
import app.zenveto.core.anim.Evaluator
import app.zenveto.core.audio.Pcm
import app.zenveto.core.bool.BooleanOp
import app.zenveto.core.doc.AudioClip
import app.zenveto.core.doc.Document
import app.zenveto.core.doc.ProjectLibrary
import app.zenveto.core.export.CancelSignal
import app.zenveto.core.fit.Assistance
import app.zenveto.core.geom.Vec2
import app.zenveto.core.history.History
import app.zenveto.core.learn.Adventure
import app.zenveto.core.learn.LessonProgress
import app.zenveto.core.learn.LessonProgressStore
import app.zenveto.core.learn.PicoLesson
import app.zenveto.core.path.IdGen
import app.zenveto.core.path.PathGeometry
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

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
    var mode by mutableStateOf(Mode.Create)
    var tool by mutableStateOf(Tool.Select)
    var selection by mutableStateOf(emptyList<String>())
    var entered by mutableStateOf<String?>(null)
    var pointInsertionArmed by mutableStateOf(false)
    var activeAnchors by mutableStateOf(emptySet<Int>())
    var panel by mutableStateOf(Panel.None)
    var inspectorCollapsed by mutableStateOf(false)
    var layersVisible by mutableStateOf(true)
    var timeUs by mutableStateOf(0L)
    private var playingState by mutableStateOf(false)
    var focus by mutableStateOf(false)
    var viewport by mutableStateOf(Viewport())
    var fingerDrawing by mutableStateOf(true)
    var assistance by mutableStateOf(Assistance.GentleCleanup)
    var color by mutableStateOf(0xFFFF63B2)
    var fillShapes by mutableStateOf(true)
    var shapeKind by mutableStateOf(ShapeKind.Ellipse)
    var combineOp by mutableStateOf(BooleanOp.Union)
    var constructWidth by mutableStateOf(28.0)
    var onionSkin by mutableStateOf(true)
    var compareId by mutableStateOf<String?>(null)
    var message by mutableStateOf<Int?>(null)
    var canUndo by mutableStateOf(false)
    var canRedo by mutableStateOf(false)
    val liveBuffer = mutableStateListOf<Vec2>()
    var liveStrokeId by mutableStateOf(0L)
    var marquee by mutableStateOf<Pair<Vec2, Vec2>?>(null)
    var shapePreview by mutableStateOf<List<PathGeometry>?>(null)
    var penDraft by mutableStateOf<PenDraft?>(null)
    private val penIds = IdGen(1L, "pen.")
    var lassoPoints by mutableStateOf(emptyList<Vec2>())
    var selectShape by mutableStateOf(SelectShape.Box)
    var overlap by mutableStateOf(emptyList<String>())
    var snapGuides by mutableStateOf(emptyList<SnapGuide>())
    var snap by mutableStateOf(true)
    var pivotMode by mutableStateOf(false)
    var pivotAt by mutableStateOf<Vec2?>(null)
    var paintTarget by mutableStateOf(PaintTarget.Fill)
    var outlineColor by mutableStateOf(0xFF2A2238)
    var outlineWidth by mutableStateOf(12.0)
    var activeStation by mutableStateOf<Int?>(null)
    var pathCut by mutableStateOf<PathCut?>(null)
    var joinFrom by mutableStateOf<Pair<String, Int>?>(null)
    var screen by mutableStateOf(Screen.Gallery)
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
    init { setProjects(library.list()) }

    private val saveLock = Any()
    private val saveTicket = AtomicLong()
    var saveStatus by mutableStateOf(SaveStatus.Saved)
    var messageArgs by mutableStateOf(emptyList<Any>())
    var messageUndo by mutableStateOf(false)
    var activeClip by mutableStateOf<String?>(null)
    var soundBusy by mutableStateOf(false)
    internal val decoded = ConcurrentHashMap<String, Pcm>()
    var soundTick by mutableStateOf(0)
    var export by mutableStateOf<ExportState?>(null)
    private var downAt = Vec2.ZERO
    var editingKeyShape by mutableStateOf(false)
    var ghosts by mutableStateOf(true)
    val inspectorSections = mutableStateMapOf<String, Boolean>()

    private var canvasW = 0f
    private var canvasH = 0f
    private var insetCanvasW = 0f
    private var insetCanvasH = 0f
    private var insetRawRot = 0f
    private var insetViewport: Viewport? = null
    private var rawRot = 0f
    private var wasInset = false
    private var moved = false
    private var gesture: Gesture? = null
    private var lastTap: Pair<Vec2, Int>? = null
    private var platform: Platform? = null
    private var exportCancel: CancelSignal? = null
    private var exportJob: Job? = null
    internal var lastExport: ExportResult? = null
    private var saveJob: Job? = null
    private var lastSaved: Document? = null
    internal var messageSeq = 0
    private var messageUndoAction: (() -> Unit)? = null
    internal var mixCache: Triple<List<AudioClip>, Long, ShortArray>? = null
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
                else -> library.addCopyOf(adventure.project(reference = false, language = language))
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
            val d = library.addCopyOf(adventure.project(reference = true, language = language))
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
}
