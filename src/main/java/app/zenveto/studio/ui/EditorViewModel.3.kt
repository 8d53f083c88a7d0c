package app.zenveto.studio.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.zenveto.core.anim.EvaluatedScene
import app.zenveto.core.anim.Evaluator
import app.zenveto.core.anim.Purpose
import app.zenveto.core.doc.Artboard
import app.zenveto.core.doc.CanvasPreset
import app.zenveto.core.doc.Document
import app.zenveto.core.doc.ProjectIntent
import app.zenveto.core.doc.ProjectLibrary
import app.zenveto.core.doc.allNodes
import app.zenveto.core.history.History
import app.zenveto.core.learn.Adventure
import app.zenveto.core.learn.LessonProgressStore
import app.zenveto.core.path.EditResult
import app.zenveto.core.path.Pen
import app.zenveto.core.path.Refusal
import app.zenveto.core.sample.SampleProjects
import app.zenveto.studio.R
import java.io.File
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EditorViewModel(application: Application) : AndroidViewModel(application) {

    // ── Library screen ───────────────────────────────────────
    var screen: Screen by mutableStateOf(Screen.Gallery); private set
    var projects: List<ProjectLibrary.Entry> by mutableStateOf(emptyList()); private set

    // ── Snapshot engine ──────────────────────────────────────
    private var history = History(Document(artboard = Artboard(CanvasPreset.LetterPortrait)))

    // ── Viewport ─────────────────────────────────────────────
    private var insetViewport: Viewport? = null
    private var wasInset = false

    // ── Drawing-mode drafts ──────────────────────────────────
    var pathCut by mutableStateOf<PathCutSession?>(null)
    var joinFrom: String? by mutableStateOf(null)
        private set
    var outlineWidth: Double by mutableStateOf(1.5)
    private var activeStation: Pair<String, Int>? by mutableStateOf(null)

    // ── Dialogs and messages ─────────────────────────────────
    var dialog by mutableStateOf<Dialog?>(null)
    var platform: Platform? = null

    /** Arguments of the current message. */
    var messageArgs by mutableStateOf<List<Any>>(emptyList())
        private set
    var messageUndo by mutableStateOf(false)
        private set

    private val inspectorSections: SnapshotStateMap<String, Boolean> = mutableStateMapOf()

    val library = ProjectLibrary(application)
    private val learningDir = File(application.filesDir, "learning")
    private val evaluator = Evaluator()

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
        cancelPathCut(this@EditorViewModel)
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
    private var sceneCache: Triple<Document, Long, EvaluatedScene>? = null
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
        cancelPathCut(this@EditorViewModel)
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
        cancelPathCut(this@EditorViewModel)
        history.redo(); refresh()
    }

    // ── Persistence ─────────────────────────────────────────
    /** What the file system has been given so far. */
    private var lastSaved: Document? = null
    var saveStatus by mutableStateOf(SaveStatus.Saved)
        private set
    private var saveJob: Job? = null
    /** Serializes writes and rejects late completions from earlier save generations. */
    private val saveLock = Any()
    private val saveTicket = AtomicLong()

    private fun persist(snapshot: Document, ticket: Long): Result<Unit>? = synchronized(saveLock) {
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

}
