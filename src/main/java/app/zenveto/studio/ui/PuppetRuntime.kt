/*
 * Holds the editing state of one puppet rig as Compose snapshot state, so composables that read a
 * field recompose when it changes, and routes menu and toolbar commands by their label through
 * can, which decides whether a command is enabled, and perform, which runs it. Edits reach rig in
 * two ways: change pushes the previous rig onto a 64-entry undo list, while the deformer and mesh
 * sessions save the rig when they begin and, on apply, push that saved rig as a single undo step
 * or, on cancel, restore it. The timeline position is kept in frame, and seek re-evaluates pose,
 * deformers and parameters from the animation at that frame. open and newStarter tear down every
 * session and the history before a document is installed.
 */
package app.zenveto.studio.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.zenveto.core.doc.PuppetAnimationPlayer2D
import app.zenveto.core.doc.PuppetBranch2D
import app.zenveto.core.doc.PuppetDeformer2D
import app.zenveto.core.doc.PuppetDeformerAnimation2D
import app.zenveto.core.doc.PuppetDeformerKind2D
import app.zenveto.core.doc.PuppetDeformerValue2D
import app.zenveto.core.doc.PuppetDeforming2D
import app.zenveto.core.doc.PuppetInterpolation2D
import app.zenveto.core.doc.PuppetKey2D
import app.zenveto.core.doc.PuppetMeshEdit2D
import app.zenveto.core.doc.PuppetMeshEditing2D
import app.zenveto.core.doc.PuppetParameterSource2D
import app.zenveto.core.doc.PuppetParameters2D
import app.zenveto.core.doc.PuppetPart2D
import app.zenveto.core.doc.PuppetParts2D
import app.zenveto.core.doc.PuppetPhysicsGroup2D
import app.zenveto.core.doc.PuppetPose2D
import app.zenveto.core.doc.PuppetRig2D
import app.zenveto.core.doc.PuppetRigEditing2D
import java.util.UUID
import kotlin.random.Random

/**
 * Only fields backed by the mutableStateOf family are observed; plain vars such as keyformBase,
 * keyformFrame, keyformOriginal, keyformOverlay and the private saved copies can change without
 * triggering recomposition.
 */
class PuppetRuntime {
    /**
     * rigState is public so callers can hold the State object itself; rig reads and writes through
     * it. The default rig has an 80 by 120 grid and stands until a document is opened or started.
     */
    val rigState = mutableStateOf(PuppetRig2D(columns = 80, rows = 120))
    var rig by rigState
    /**
     * can returns false for every label until this is true; open clears it, and adoptImported and
     * newStarter set it.
     */
    var loaded by mutableStateOf(false)
    var importRequested by mutableStateOf(false)
    var importBusy by mutableStateOf(false)
    /**
     * perform sets this to "Add" for New Part before raising importRequested.
     */
    var importMode by mutableStateOf("New")
    var selectedPartId by mutableStateOf<String?>(null)
    var selectedParameterId by mutableStateOf<String?>(null)
    var selectedParameterFolder by mutableStateOf<String?>(null)
    var parameterCreating by mutableStateOf(false)
    var parameterBlend by mutableStateOf(false)
    var parameterSettingsOpen by mutableStateOf(false)
    var parameterFolderOpen by mutableStateOf(false)
    var parameterBookmarksOnly by mutableStateOf(false)
    var keyformEditing by mutableStateOf(false)
    var keyformBase: PuppetRig2D? = null
    var keyformFrame = 0f
    var keyformValue by mutableFloatStateOf(0f)
    var notice by mutableStateOf("")
    var keyformOriginal: PuppetRig2D? = null
    var keyformOverlay = false
    var physicsOpen by mutableStateOf(false)
    var physicsDraft by mutableStateOf<List<PuppetPhysicsGroup2D>>(emptyList())
    var selectedPhysicsId by mutableStateOf<String?>(null)
    var physicsRandom by mutableStateOf(false)
    var physicsOutputs by mutableStateOf<Map<String, Float>>(emptyMap())
    /**
     * seek increments this counter whenever it stops playback, so observers can react to each stop
     * even though no other value changes.
     */
    var physicsReset by mutableIntStateOf(0)
    var physicsBakeOpen by mutableStateOf(false)
    var bakeBusy by mutableStateOf(false)
    /**
     * open and newStarter increment this, which lets observers tell that a different document was
     * loaded, as opposed to an edit of the same one.
     */
    var generation by mutableIntStateOf(0)
    var playing by mutableStateOf(false)
    var animationMode by mutableStateOf(false)
    var frame by mutableFloatStateOf(0f)
    var sceneSettings by mutableStateOf(false)
    var propertiesOpen by mutableStateOf(false)
    var statisticsOpen by mutableStateOf(false)
    var statisticsExport by mutableStateOf(false)
    var selectedDeformerId by mutableStateOf<String?>(null)
    var deformerEditing by mutableStateOf(false)
    /**
     * -1 means that no control point is picked; applyDeformer and cancelDeformer set it back to
     * -1.
     */
    var deformerPoint by mutableIntStateOf(-1)
    /**
     * beginDeformer saves the rig and three view flags here. cancelDeformer restores all of them,
     * while applyDeformer only pushes the rig onto undo and leaves the flags as the session set
     * them.
     */
    private var deformerOriginal: PuppetRig2D? = null
    private var deformerOverlayBefore = false
    private var deformerVisibleBefore = true
    private var deformerSelectedBefore = true
    var meshEditing by mutableStateOf(false)
    /**
     * -1 means that no vertex is picked; applyMesh and cancelMesh set it back to -1.
     */
    var meshVertex by mutableIntStateOf(-1)
    /**
     * beginMesh saves the rig and view flags here. cancelMesh restores all of them, while
     * applyMesh restores only the mesh overlay.
     */
    private var meshOriginal: PuppetRig2D? = null
    private var meshOverlayBefore = false
    private var meshVisibleBefore = true
    private var meshSelectedBefore = true
    var cameraActive by mutableStateOf(false)
    /**
     * Save and Save All return this callback's result and are disabled while it is null; open and
     * newStarter clear it, so it has to be assigned after each document change.
     */
    var persist: (() -> Boolean)? = null
    /**
     * open replaces this with the given name; newStarter replaces it with a random UUID followed
     * by ".puppet.json".
     */
    var fileName by mutableStateOf("cyrinko-foxgirl-v1.puppet.json")
    /**
     * perform keeps zoom between 0.25 and 4 by multiplying or dividing by 1.25, and the 100%, Fit
     * and reset commands set it back to 1.
     */
    var zoom by mutableFloatStateOf(1f)
    var flip by mutableStateOf(false)
    var mesh by mutableStateOf(false)
    var guides by mutableStateOf(false)
    var deformers by mutableStateOf(false)
    var showFrame by mutableStateOf(true)
    var grid by mutableStateOf(true)
    var selected by mutableStateOf(true)
    var visible by mutableStateOf(true)
    var locked by mutableStateOf(false)
    var solo by mutableStateOf(false)
    var focusPanel by mutableStateOf("")
    var background by mutableLongStateOf(0L)
    var colourOpen by mutableStateOf(false)
    var saveAs by mutableStateOf(false)
    var captureActive by mutableStateOf(false)
    var snapshotRequested by mutableStateOf(false)
    var snapshotVisible by mutableStateOf(false)
    var hasSnapshot by mutableStateOf(false)
    /**
     * Copy Parameter Value fills this pose clipboard; the branch clipboard serves Copy, Cut and
     * Paste of deformers, and the shape clipboard serves Copy Shape and Paste Shape.
     */
    var clipboard by mutableStateOf<PuppetPose2D?>(null)
    var branchClipboard by mutableStateOf<PuppetBranch2D?>(null)
    var shapeClipboard by mutableStateOf<PuppetDeformerValue2D?>(null)
    /**
     * The last element of each list is the most recent rig. change, applyDeformer and applyMesh
     * trim undo to 64 entries by dropping the oldest one at index 0, and they also clear redo.
     */
    val undo = mutableStateListOf<PuppetRig2D>()
    val redo = mutableStateListOf<PuppetRig2D>()
    val canUndo get() = undo.isNotEmpty()
    val canRedo get() = redo.isNotEmpty()
    // Counts committed edits, undo and redo, so the studio can autosave after each.
    var changeVersion by mutableLongStateOf(0L)
    // Playback speed of the timeline, 1 = the animation's fps.
    var timeScale by mutableFloatStateOf(1f)
    // The rig before a continuous edit (a slider drag); its changes make one undo step.
    private var editBase: PuppetRig2D? = null
    /**
     * This is looked up by id on every read, so it is null when the id is cleared or no longer
     * matches any part.
     */
    val selectedPart get() = rig.parts.firstOrNull { it.id == selectedPartId }
    /**
     * True only when a document is loaded and no lock, playback, camera, capture, geometry
     * session, physics panel, bake or import is active.
     */
    val partUiEnabled
        get() = loaded && !locked && !playing && !cameraActive && !captureActive &&
            !geometryEditing && !physicsOpen && !bakeBusy && !importBusy
    val selectedParameter get() = rig.parameters.firstOrNull { it.id == selectedParameterId }
    /**
     * True while an authoring session has not yet been applied or cancelled. seek does nothing in
     * this state, and neither beginMesh nor the physics and bake commands can start.
     */
    val pendingAuthoring get() = geometryEditing || keyformEditing || physicsOpen || bakeBusy
    val geometryEditing get() = meshEditing || deformerEditing
    val selectedDeformer get() = rig.deformers.firstOrNull { it.id == selectedDeformerId }

    /**
     * open runs first, which resets sessions, clears the history and sets loaded to false; the
     * imported rig is installed afterwards, so it begins with an empty undo list.
     */
    fun adoptImported(value: PuppetRig2D, name: String) {
        open(name)
        rig = value
        loaded = true
        focusPanel = "Parts"
    }

    /**
     * Non-finite values are ignored. With stop true, playback halts and physicsReset is bumped;
     * with false, playback keeps running. The frame is clamped, so with endFrame 60, seek(75)
     * lands on 60 and seek(-3) on 0. rig is assigned directly rather than through change, so
     * seeking records no undo step and does not bump changeVersion.
     */
    fun seek(value: Float, stop: Boolean = true) {
        if (pendingAuthoring || !value.isFinite()) return
        if (stop) {
            playing = false
            physicsReset++
        }
        frame = value.coerceIn(0f, rig.animation.endFrame.toFloat())
        rig = rig.copy(
            pose = PuppetAnimationPlayer2D.pose(rig.animation, frame, rig.pose),
            deformers = PuppetDeformerAnimation2D.evaluate(rig.animation, frame, rig.deformers),
            parameters = PuppetParameters2D.sampleTracks(rig.animation, frame, rig.parameters)
        )
    }

    /**
     * A null kind edits the selected deformer, and a non-null kind creates a new one. Creating is
     * refused in animation mode and during keyform editing, whereas editing an existing deformer
     * is allowed in both.
     */
    fun beginDeformer(kind: PuppetDeformerKind2D? = null) {
        if (!loaded || locked || playing || cameraActive || captureActive ||
            animationMode && kind != null || keyformEditing && kind != null ||
            geometryEditing || physicsOpen || bakeBusy) return
        // Editing needs a selected deformer, and creating needs fewer than 16 deformers in the
        // rig.
        if (kind == null && selectedDeformer == null) return
        if (kind != null && rig.deformers.size >= 16) return
        selectedPartId = null
        // The rig is saved before any new node is added, so cancelling removes a new node along
        // with every other change, and applying records the creation and the edits as one undo
        // step.
        deformerOriginal = rig
        deformerOverlayBefore = deformers
        deformerVisibleBefore = visible
        deformerSelectedBefore = selected
        visible = true
        selected = true
        if (kind != null) {
            // The name counts the existing deformers, so adding a Warp to a rig with 2 deformers
            // names it "Warp 3". The new node is parented to the selected deformer if that id
            // still exists in the rig; otherwise it has no parent.
            val node = PuppetDeformer2D(
                id = UUID.randomUUID().toString(),
                name = "${if (kind == PuppetDeformerKind2D.Warp) "Warp" else "Rotation"} ${rig.deformers.size + 1}",
                kind = kind,
                parentId = selectedDeformerId?.takeIf { id -> rig.deformers.any { it.id == id } }
            )
            rig = rig.copy(deformers = rig.deformers + node)
            selectedDeformerId = node.id
        }
        deformerEditing = true
        deformers = true
        snapshotVisible = false
    }

    /**
     * Only the deformer under edit can be replaced. The candidate list is kept only if the
     * hierarchy passes valid and the animation bindings still resolve; otherwise the value is
     * dropped without any notice, and the last accepted state remains.
     */
    fun previewDeformer(value: PuppetDeformer2D) {
        if (!deformerEditing || value.id != selectedDeformerId) return
        val next = rig.deformers.map { if (it.id == value.id) value else it }
        if (PuppetDeforming2D.valid(next) && PuppetDeformerAnimation2D.bindings(rig.animation, next)) {
            rig = rig.copy(deformers = next)
        }
    }

    /**
     * Rig and flags are restored only when a session saved them, so open and newStarter can call
     * this at any time just to reset the session fields.
     */
    fun cancelDeformer() {
        deformerOriginal?.let {
            rig = it
            deformers = deformerOverlayBefore
            visible = deformerVisibleBefore
            selected = deformerSelectedBefore
        }
        deformerOriginal = null
        deformerEditing = false
        deformerPoint = -1
        // After a cancelled creation the new node is gone and its id no longer resolves, so
        // selection falls back to the last deformer, or to null when the rig has none.
        if (selectedDeformer == null) {
            selectedDeformerId = rig.deformers.lastOrNull()?.id
        }
    }

    /**
     * An undo step is pushed only if the rig actually changed. During keyform editing the result
     * stays in rig without an undo step of its own.
     */
    fun applyDeformer() {
        val before = deformerOriginal ?: return
        if (before != rig && !keyformEditing) {
            undo.add(before)
            while (undo.size > 64) undo.removeAt(0)
            redo.clear()
            changeVersion++
        }
        deformerOriginal = null
        deformerEditing = false
        deformerPoint = -1
    }

    /**
     * Starting is refused while any session is pending or the rig is in animation mode. The mesh
     * overlay, visibility and selection flags are forced on for the duration of the session.
     */
    fun beginMesh() {
        if (locked || playing || cameraActive || captureActive || animationMode ||
            pendingAuthoring
        ) return
        meshOriginal = rig
        meshOverlayBefore = mesh
        meshVisibleBefore = visible
        meshSelectedBefore = selected
        meshEditing = true
        mesh = true
        visible = true
        selected = true
        snapshotVisible = false
    }

    /**
     * Invalid edits are dropped, so the mesh keeps its last valid state; nothing is pushed onto
     * undo until applyMesh.
     */
    fun previewMesh(value: PuppetMeshEdit2D) {
        if (meshEditing && PuppetMeshEditing2D.valid(value)) {
            rig = rig.copy(meshEdit = value)
        }
    }

    /**
     * The moved edit goes through previewMesh, so a move that produces an invalid mesh has no
     * effect.
     */
    fun moveMeshPoint(index: Int, dx: Float, dy: Float) {
        if (meshEditing) previewMesh(PuppetMeshEditing2D.move(rig.meshEdit, index, dx, dy))
    }

    /**
     * The flags are restored only when a session saved them, so calling this with no session open
     * only clears the session fields.
     */
    fun cancelMesh() {
        if (meshOriginal != null) {
            mesh = meshOverlayBefore
            visible = meshVisibleBefore
            selected = meshSelectedBefore
        }
        meshOriginal?.let { rig = it }
        meshOriginal = null
        meshEditing = false
        meshVertex = -1
    }

    /**
     * The mesh overlay returns to its earlier state, but visible and selected stay on as beginMesh
     * set them. The undo rule matches applyDeformer: one step only if the rig changed and keyform
     * editing is off.
     */
    fun applyMesh() {
        val before = meshOriginal ?: return
        mesh = meshOverlayBefore
        if (before != rig && !keyformEditing) {
            undo.add(before)
            while (undo.size > 64) undo.removeAt(0)
            redo.clear()
            changeVersion++
        }
        meshOriginal = null
        meshEditing = false
        meshVertex = -1
    }

    /**
     * This is the commit path for single edits. It is ignored while the rig is locked, playing, in
     * a geometry session, with physics open or while baking, and when next equals the current rig.
     * During keyform editing, or between beginEdit and commitEdit, rig is replaced without any
     * undo bookkeeping.
     */
    fun change(next: PuppetRig2D) {
        if (locked || playing || geometryEditing || next == rig || physicsOpen || bakeBusy) return
        if (keyformEditing || editBase != null) {
            rig = next
            return
        }
        undo.add(rig)
        while (undo.size > 64) undo.removeAt(0)
        redo.clear()
        rig = next
        changeVersion++
    }

    /**
     * A second call before commitEdit replaces the saved base, which merges the two drags into one
     * step.
     */
    fun beginEdit() { editBase = rig }

    /**
     * The rig is rewound to the base and then the final state is replayed through change, so the
     * whole drag becomes one undo entry whose previous state is the base. If change refuses,
     * because the rig is locked for example, rig stays at the base; if the drag ended where it
     * began, nothing is recorded.
     */
    fun commitEdit() {
        val base = editBase ?: return
        editBase = null
        val after = rig
        rig = base
        change(after)
    }

    /** Installs [value] as a fresh document state: no undo history, counted as an edit. */
    fun replaceAll(value: PuppetRig2D) {
        rig = value
        undo.clear()
        redo.clear()
        changeVersion++
    }

    /**
     * Resets the studio for another document but keeps the current rig: sessions are cancelled,
     * panels and selections are cleared, the lock is released, persist and the history are
     * cleared, generation is bumped and loaded is cleared, so the caller must install the rig and
     * set loaded.
     */
    fun open(name: String) {
        if (keyformEditing) cancelKeyform()
        cancelPhysics()
        parameterSettingsOpen = false
        parameterFolderOpen = false
        selectedParameterId = null
        physicsBakeOpen = false
        // cancelDeformer can select the last deformer, so the selection is cleared only after it
        // runs.
        cancelDeformer()
        selectedDeformerId = null
        selectedPartId = null
        cancelMesh()
        playing = false
        frame = 0f
        sceneSettings = false
        propertiesOpen = false
        statisticsOpen = false
        statisticsExport = false
        locked = false
        visible = true
        selected = true
        hasSnapshot = false
        snapshotVisible = false
        persist = null
        generation++
        fileName = name
        loaded = false
        undo.clear()
        redo.clear()
        resetView()
    }

    /**
     * Runs the same teardown as open, then installs a blank rig with a fresh id, named "Fox
     * starter", with an 80 by 120 grid, and marks it loaded straight away.
     */
    fun newStarter() {
        if (keyformEditing) cancelKeyform()
        cancelPhysics()
        parameterSettingsOpen = false
        parameterFolderOpen = false
        selectedParameterId = null
        physicsBakeOpen = false
        cancelDeformer()
        selectedDeformerId = null
        selectedPartId = null
        cancelMesh()
        playing = false
        frame = 0f
        sceneSettings = false
        propertiesOpen = false
        statisticsOpen = false
        statisticsExport = false
        locked = false
        visible = true
        selected = true
        hasSnapshot = false
        snapshotVisible = false
        persist = null
        generation++
        fileName = UUID.randomUUID().toString() + ".puppet.json"
        rig = PuppetRig2D(id = UUID.randomUUID().toString(), name = "Fox starter", columns = 80, rows = 120)
        loaded = true
        undo.clear()
        redo.clear()
        resetView()
    }

    /**
     * Restores only zoom, flip and the overlay toggles; visibility, selection and the lock are
     * left unchanged.
     */
    fun resetView() {
        zoom = 1f
        flip = false
        mesh = false
        guides = false
        deformers = false
        showFrame = true
        grid = true
        solo = false
    }

    /**
     * A chain of early returns in which the first matching branch decides, so the order matters.
     * For example, "Undo" during a mesh session is not in meshAllowed and returns false before the
     * general rules are reached.
     */
    fun can(label: String): Boolean {
        if (!loaded || captureActive || importBusy || bakeBusy) return false
        if (physicsOpen) {
            // While physics is open, only these three labels are enabled.
            return label in setOf("Apply", "Confirm / OK", "Cancel")
        }
        // During keyform editing without a deformer session, only this fixed list is enabled; any
        // label not in it, including parameter commands, returns false here.
        if (keyformEditing && !deformerEditing) {
            return label in setOf("Apply", "Confirm / OK", "Cancel", "Arrow Tool",
                "Reset Deformer", "Copy Shape", "Paste Shape", "Show / Hide",
                "Show/Hide Grid", "Zoom In", "Zoom Out", "Fit")
        }
        // Parameter commands go to canParameter before the deformer and mesh session checks, so
        // their own rules decide during those sessions.
        if (label in parameterCommands) return canParameter(label)
        if (label in setOf("Physics / Scene Blending", "Open Physics / Scene Blending Settings")) {
            return !locked && !pendingAuthoring && !playing && !cameraActive
        }
        // Baking needs at least one enabled physics group and at least one deformer.
        if (label == "Bake Animation from Physics") {
            return !locked && !pendingAuthoring && !playing && !cameraActive &&
                rig.physics.any { it.enabled } && rig.deformers.isNotEmpty()
        }
        if (deformerEditing) return label in setOf("Apply", "Confirm / OK", "Cancel")
        // Labels in meshAllowed continue to their own checks below instead of being enabled at
        // this point.
        if (meshEditing && label !in meshAllowed) return false
        // Every part command first requires partUiEnabled. New Part is limited to 64 parts and is
        // unavailable in animation mode.
        if (label in partCommands) {
            if (!partUiEnabled) return false
            val part = selectedPart
            return when (label) {
                "New Part" -> !animationMode && rig.parts.size < 64
                "Draw Order Up" -> part != null && !part.locked &&
                    PuppetParts2D.reorder(rig, part.id, 1) != rig
                "Draw Order Down" -> part != null && !part.locked &&
                    PuppetParts2D.reorder(rig, part.id, -1) != rig
                "Mask / Clipping Toggle" -> part != null && !part.locked &&
                    (part.clipToId != null || rig.parts.indexOf(part) > 0)
                else -> false
            }
        }
        // Only applies when a part is selected; otherwise the label falls through to
        // deformerCommands, where it requires a selected deformer.
        if (label == "Delete Part / Deformer" && selectedPart != null) {
            return partUiEnabled && selectedPart?.locked == false
        }
        // Project Settings is disabled while the rig is locked; the statistics commands are not.
        if (label in projectCommands) {
            return !geometryEditing && !cameraActive && !playing &&
                (!locked || label != "Project Settings")
        }
        if (label in objectCommands) {
            if (cameraActive || playing || geometryEditing) return false
            return when (label) {
                "Copy Shape" -> selectedDeformer != null
                "Paste Shape" -> {
                    // The clipboard grid must have the same number of columns and rows as the
                    // target. A shape can be pasted onto a non-Warp deformer only if every offset
                    // is zero.
                    val target = selectedDeformer
                    !locked && target != null && shapeClipboard != null &&
                        shapeClipboard!!.warp.columns == target.warp.columns &&
                        shapeClipboard!!.warp.rows == target.warp.rows &&
                        (target.kind == PuppetDeformerKind2D.Warp ||
                            shapeClipboard!!.warp.offsets.all { it.x == 0f && it.y == 0f })
                }
                "Copy" -> selectedDeformer != null
                "Paste" -> {
                    // Pasting is limited to 16 deformers and 128 deformer keys in total, and every
                    // pasted key must lie within endFrame. For example, 14 deformers plus a 3-node
                    // branch gives 17, so Paste is disabled.
                    if (locked || branchClipboard == null) return false
                    if (rig.deformers.size + branchClipboard!!.nodes.size > 16) return false
                    val keyCount = rig.animation.deformerTracks.sumOf { it.keys.size }
                    val pastedKeyCount = branchClipboard!!.tracks.sumOf { it.keys.size }
                    keyCount + pastedKeyCount <= 128 && branchClipboard!!.tracks.all { track ->
                        track.keys.all { it.frame <= rig.animation.endFrame }
                    }
                }
                else -> !locked && selectedDeformer != null
            }
        }
        if (label in deformerCommands) {
            return !locked && !playing && !cameraActive && when (label) {
                "Create Warp Deformer", "Create Rotation Deformer" ->
                    !animationMode && rig.deformers.size < 16
                else -> selectedDeformer != null
            }
        }
        // When the rig is not locked, the camera is off, nothing is playing and animation mode is
        // off, Apply, Confirm, Cancel and Clear reach this point only when no other session
        // answered earlier, so they report whether a mesh session is open.
        if (label in meshCommands) {
            return !locked && !cameraActive && !playing && !animationMode && when (label) {
                "Apply", "Confirm / OK", "Cancel", "Clear" -> meshEditing
                "Edit Mesh Manually" -> !meshEditing
                "Mirror Mesh", "Reset Mesh" -> true
                else -> false
            }
        }
        // Every animation command requires animation mode.
        if (label in animationCommands) {
            if (!animationMode || cameraActive) return false
            // Inserting stops once endFrame reaches 100000, and deleting needs endFrame above 1.
            if (label == "Insert Blank Frame" && rig.animation.endFrame >= 100_000) return false
            if (label == "Delete Frame" && rig.animation.endFrame <= 1) return false
            // The frame is truncated, so at frame 12.7 these commands need a pose key at frame 12.
            if ((label.contains("Interpolation") || label.startsWith("Convert Keyframes")) &&
                rig.animation.keys.none { it.frame == frame.toInt() }
            ) return false
            if (label == "Add Keyframe" || label == "Add Keyframe at Current Frame") {
                // Key budgets: 2000 pose keys, 128 deformer keys and 512 parameter keys in total.
                if (rig.animation.keys.size >= 2_000 &&
                    rig.animation.keys.none { it.frame == frame.toInt() }
                ) return false
                // Assumes one new key for each deformer whose track has no key at this frame. With
                // 5 deformers, 2 of them keyed here and 126 existing keys, 126 + 3 = 129 exceeds
                // 128, so adding is disabled.
                val requiredDeformerKeys =
                    rig.deformers.size - rig.animation.deformerTracks.count { track ->
                        track.keys.any { it.frame == frame.toInt() }
                    }
                if (rig.animation.deformerTracks.sumOf { it.keys.size } +
                    requiredDeformerKeys > 128
                ) return false
                // Only manual parameters that are not linked count toward the parameter key
                // budget.
                val requiredParameterKeys = rig.parameters.count {
                    it.source == PuppetParameterSource2D.Manual && it.linkedTo == null
                } - rig.animation.parameterTracks.count { track ->
                    track.keys.any { it.frame == frame.toInt() }
                }
                if (rig.animation.parameterTracks.sumOf { it.keys.size } +
                    requiredParameterKeys > 512
                ) return false
            }
            // Stop is enabled while playing or when away from frame 0. Every other animation
            // command needs playback stopped, and the navigation commands also work while the rig
            // is locked.
            return when (label) {
                "Play / Pause", "Play" -> rig.animation.keys.isNotEmpty()
                "Pause" -> playing
                "Stop" -> playing || frame > 0f
                "Delete Keyframe", "Delete Keyframe at Current Frame" ->
                    !locked && !playing && rig.animation.keys.any { it.frame == frame.toInt() }
                else -> !playing && (!locked || label in navigationCommands)
            }
        }
        // Any remaining label must be in supported; labels in editing are further disabled while
        // the rig is locked, the camera is active or playback is running.
        return when (label) {
            "Undo" -> undo.isNotEmpty() && !cameraActive && !playing
            "Redo" -> redo.isNotEmpty() && !cameraActive && !playing
            "Save", "Save As", "Save All" -> persist != null
            "Copy Parameter Value" -> true
            "Paste Parameter Value" -> clipboard != null && !locked && !cameraActive && !playing
            "Show/Hide Snapshot" -> hasSnapshot
            else -> label in supported && (!locked && !cameraActive && !playing || label !in editing)
        }
    }

    /**
     * can is checked again here, so perform can be called directly. It returns false for a
     * disabled or unknown label, passes through the persist result for saves, and returns false
     * when Validate Deformer fails.
     */
    fun perform(label: String): Boolean {
        if (!can(label)) return false
        if (label in parameterCommands) {
            performParameter(label)
            return true
        }
        when (label) {
            "Undo" -> {
                redo.add(rig)
                rig = undo.removeAt(undo.lastIndex)
                changeVersion++
            }
            "Redo" -> {
                undo.add(rig)
                rig = redo.removeAt(redo.lastIndex)
                changeVersion++
            }
            "Edit Mesh Manually" -> beginMesh()
            "Mirror Mesh" -> {
                val next = PuppetMeshEditing2D.mirror(rig.meshEdit)
                if (meshEditing) previewMesh(next) else change(rig.copy(meshEdit = next))
            }
            "Reset Mesh" -> {
                val next = PuppetMeshEdit2D()
                if (meshEditing) previewMesh(next) else change(rig.copy(columns = 80, rows = 120, meshEdit = next))
            }
            "Clear" -> previewMesh(rig.meshEdit.copy(offsets = emptyList()))
            "Apply", "Confirm / OK" -> if (deformerEditing) applyDeformer() else if (meshEditing) applyMesh() else if (keyformEditing) applyKeyform() else if (physicsOpen) applyPhysics()
            "Cancel" -> cancelAuthoring()
            "Cut" -> {
                branchClipboard = PuppetRigEditing2D.copyBranch(rig, selectedDeformerId!!)
                perform("Delete Part / Deformer")
            }
            "Copy" -> branchClipboard = PuppetRigEditing2D.copyBranch(rig, selectedDeformerId!!)
            "Paste" -> {
                // The branch is pasted under the selected deformer's parent, so it becomes a
                // sibling of the selection, or a root when nothing is selected. The pasted nodes
                // are read from the tail of next, where pasteBranch places them.
                val next = PuppetRigEditing2D.pasteBranch(rig, branchClipboard!!, selectedDeformer?.parentId) { UUID.randomUUID().toString() }
                change(next)
                val pasted = next.deformers.takeLast(branchClipboard!!.nodes.size)
                val roots = pasted.map { it.id }
                // Select the first pasted node whose parent lies outside the pasted branch.
                selectedDeformerId = pasted.firstOrNull { it.parentId !in roots }?.id
                deformers = true
            }
            "Delete" -> perform("Delete Part / Deformer")
            "Copy Shape" -> shapeClipboard = PuppetDeformerValue2D.from(selectedDeformer!!)
            "Paste Shape" -> {
                val current = selectedDeformer!!
                // The target keeps its own enabled flag whatever the copied shape had.
                val next = shapeClipboard!!.apply(current).copy(enabled = current.enabled)
                change(rig.copy(deformers = rig.deformers.map { if (it.id == current.id) next else it }))
            }
            "Select All", "Select Children", "Arrow Tool" -> selected = true
            "Deselect All" -> selected = false
            "Invert Selection" -> selected = !selected
            "Zoom In", "Zoom In (+)" -> zoom = (zoom * 1.25f).coerceAtMost(4f)
            "Zoom Out", "Zoom Out (-)" -> zoom = (zoom / 1.25f).coerceAtLeast(.25f)
            "100%", "Fit" -> zoom = 1f
            "Fit to Screen" -> zoom = 1f
            "Reset View" -> resetView()
            "Flip Horizontal" -> flip = !flip
            "Show/Hide Mesh" -> mesh = !mesh
            "Show/Hide Guide Lines" -> guides = !guides
            "Show/Hide Deformers" -> deformers = !deformers
            "Show/Hide Grid" -> grid = !grid
            "Show/Hide Bounding Box" -> showFrame = !showFrame
            "Show/Hide Canvas Frame" -> showFrame = !showFrame
            "Solo Display", "Solo Part" -> solo = !solo
            "Show / Hide" -> {
                // With a part selected, its visibility is toggled through change, which makes it
                // undoable; with no part selected, only the view-level visible flag is flipped,
                // and that records nothing.
                selectedPart?.let { part -> change(rig.copy(parts = rig.parts.map { if (it.id == part.id) it.copy(visible = !part.visible) else it })) }
                    ?: run { visible = !visible }
            }
            "Batch Show / Hide All" -> {
                // Every part becomes visible if none were visible; otherwise every part is hidden.
                // With 3 parts and one visible, all 3 end up hidden.
                if (rig.parts.isNotEmpty()) change(rig.copy(parts = rig.parts.map { it.copy(visible = rig.parts.none(PuppetPart2D::visible)) }))
                else visible = !visible
            }
            "Lock / Unlock" -> selectedPart?.let { part -> change(rig.copy(parts = rig.parts.map { if (it.id == part.id) it.copy(locked = !part.locked) else it })) }
                ?: run { locked = !locked }
            "Batch Lock / Unlock All" -> {
                // Every part is unlocked if all were locked; otherwise every part is locked.
                if (rig.parts.isNotEmpty()) change(rig.copy(parts = rig.parts.map { it.copy(locked = !rig.parts.all(PuppetPart2D::locked)) }))
                else locked = !locked
            }
            "Background Color" -> colourOpen = true
            "Take Snapshot" -> snapshotRequested = true
            "Show/Hide Snapshot" -> snapshotVisible = !snapshotVisible
            "New Part" -> {
                // A new part comes from the import flow in Add mode rather than being built here.
                importMode = "Add"
                importRequested = true
            }
            "Physics / Scene Blending" -> beginPhysics()
            "Open Physics / Scene Blending Settings" -> beginPhysics()
            "Bake Animation from Physics" -> physicsBakeOpen = true
            "Delete Part / Deformer" -> {
                // After removing the part, selection moves to the last remaining part, or to null.
                if (selectedPart != null) {
                    val part = selectedPart!!
                    change(PuppetParts2D.remove(rig, part.id))
                    selectedPartId = rig.parts.lastOrNull()?.id
                } else {
                    val node = selectedDeformer ?: return true
                    // Every id in the descendant set is removed everywhere it is referenced:
                    // deformers, deformer tracks and parameter keyforms. Parts bound to those ids
                    // are unbound, and physics groups lose those outputs, with groups left without
                    // outputs dropped. All of this happens in one change, so it is one undo step.
                    val removed = PuppetDeforming2D.descendants(rig.deformers, node.id)
                    val animation = rig.animation
                    change(rig.copy(
                        deformers = rig.deformers.filter { it.id !in removed },
                        animation = animation.copy(
                            deformerTracks = animation.deformerTracks.filter { it.nodeId !in removed }
                        ),
                        parameters = rig.parameters.map { parameter ->
                            parameter.copy(keyforms = parameter.keyforms.map { key ->
                                key.copy(deformers = key.deformers.filterNot { it.id in removed })
                            })
                        },
                        parts = rig.parts.map {
                            if (it.deformerId in removed) it.copy(deformerId = null) else it
                        },
                        physics = rig.physics.mapNotNull { group ->
                            val kept = group.outputs.filterNot { it.deformerId in removed }
                            group.copy(outputs = kept).takeIf { kept.isNotEmpty() }
                        }
                    ))
                    selectedDeformerId = rig.deformers.lastOrNull()?.id
                }
            }
            "Draw Order Up" -> selectedPart?.let { change(PuppetParts2D.reorder(rig, it.id, 1)) }
            "Draw Order Down" -> selectedPart?.let { change(PuppetParts2D.reorder(rig, it.id, -1)) }
            "Mask / Clipping Toggle" -> selectedPart?.let { part ->
                val value = if (part.clipToId == null) rig.parts.getOrNull(rig.parts.indexOf(part) - 1)?.id else null
                change(rig.copy(parts = rig.parts.map { if (it.id == part.id) it.copy(clipToId = value) else it }))
            }
            "Project Settings" -> propertiesOpen = true
            "Model Statistics" -> statisticsOpen = true
            "Export Model Statistics" -> statisticsExport = true
            "Reset Parameter Default Values", "Initialize Parameter Values" ->
                change(rig.copy(pose = PuppetPose2D(), parameters = rig.parameters.map { it.copy(value = it.defaultValue) }))
            "Reset All Parameters" ->
                change(rig.copy(pose = PuppetPose2D(), parameters = rig.parameters.map { it.copy(value = it.defaultValue) }))
            "Copy Parameter Value" -> clipboard = rig.pose
            "Paste Parameter Value" -> change(rig.copy(pose = clipboard!!))
            "Random Pose" -> {
                // The first three pose arguments are drawn from [-1, 1) and the last four from [0,
                // 1).
                val random = Random.Default
                change(rig.copy(pose = PuppetPose2D(
                    random.nextFloat() * 2 - 1,
                    random.nextFloat() * 2 - 1,
                    random.nextFloat() * 2 - 1,
                    random.nextFloat(),
                    random.nextFloat(),
                    random.nextFloat(),
                    random.nextFloat()
                )))
            }
            "Automatic Mesh Generator" -> change(rig.copy(columns = 80, rows = 120))
            "Edit Level 1" -> change(rig.copy(columns = 20, rows = 30))
            "Edit Level 2" -> change(rig.copy(columns = 40, rows = 60))
            "Edit Level 3" -> change(rig.copy(columns = 80, rows = 120))
            "Create Warp Deformer" -> beginDeformer(PuppetDeformerKind2D.Warp)
            "Create Rotation Deformer" -> beginDeformer(PuppetDeformerKind2D.Rotation)
            "Reset Deformer" -> selectedDeformer?.let { current ->
                change(rig.copy(deformers = rig.deformers.map {
                    if (it.id == current.id) it.copy(
                        translationX = 0f, translationY = 0f, angle = 0f,
                        warp = it.warp.copy(offsets = emptyList()), scaleX = 1f, scaleY = 1f
                    ) else it
                }))
            }
            "Validate Deformer" -> if (PuppetDeforming2D.valid(rig.deformers)) deformers = true else return false
            "Scene Settings" -> sceneSettings = true
            "Add Keyframe", "Add Keyframe at Current Frame" -> {
                // The fractional frame is truncated. Any pose key at that frame is replaced by the
                // current pose and the keys are kept sorted, which Previous Keyframe and Next
                // Keyframe rely on. Deformer and parameter tracks are captured at the same frame
                // within one undo step.
                val time = frame.toInt()
                val keys = rig.animation.keys.filterNot { it.frame == time } + PuppetKey2D(time, rig.pose)
                val animation = rig.animation.copy(keys = keys.sortedBy { it.frame })
                change(rig.copy(animation = PuppetParameters2D.captureTracks(
                    PuppetDeformerAnimation2D.capture(animation, time, rig.deformers),
                    time,
                    rig.parameters
                )))
            }
            "Delete Keyframe", "Delete Keyframe at Current Frame" -> {
                // The key at this frame is removed from all three lists and tracks left empty are
                // dropped. seek then re-evaluates the rig from the remaining keys, and because
                // that assignment bypasses change, it is not a separate undo step.
                val time = frame.toInt()
                change(rig.copy(animation = rig.animation.copy(
                    keys = rig.animation.keys.filterNot { it.frame == time },
                    deformerTracks = rig.animation.deformerTracks.mapNotNull { track ->
                        track.copy(keys = track.keys.filterNot { it.frame == time }).takeIf { it.keys.isNotEmpty() }
                    },
                    parameterTracks = rig.animation.parameterTracks.mapNotNull { track ->
                        track.copy(keys = track.keys.filterNot { it.frame == time }).takeIf { it.keys.isNotEmpty() }
                    }
                )))
                seek(frame)
            }
            "Linear Interpolation", "Ease In/Out Interpolation", "Step Interpolation", "Inverse Step Interpolation",
            "Convert Keyframes to Linear", "Convert Keyframes to Ease In/Out", "Convert Keyframes to Step",
            "Convert Keyframes to Inverse Step" -> {
                // The checks run in this order because "Inverse Step" also contains "Step";
                // checking Step first would map the Inverse Step commands to plain Step.
                val style = when {
                    "Inverse" in label -> PuppetInterpolation2D.InverseStep
                    "Ease" in label -> PuppetInterpolation2D.Ease
                    "Step" in label -> PuppetInterpolation2D.Step
                    else -> PuppetInterpolation2D.Linear
                }
                val time = frame.toInt()
                change(rig.copy(animation = rig.animation.copy(
                    keys = rig.animation.keys.map { if (it.frame == time) it.copy(interpolation = style) else it },
                    deformerTracks = rig.animation.deformerTracks.map { track ->
                        track.copy(keys = track.keys.map { if (it.frame == time) it.copy(interpolation = style) else it })
                    },
                    parameterTracks = rig.animation.parameterTracks.map { track ->
                        track.copy(keys = track.keys.map { if (it.frame == time) it.copy(interpolation = style) else it })
                    }
                )))
            }
            "Mirror Keyframes" -> {
                // The rig is re-evaluated at the current frame after the animation changes; Delete
                // Frame first clamps the frame to the new endFrame.
                change(rig.copy(animation = PuppetRigEditing2D.mirrorKeys(rig.animation)))
                seek(frame)
            }
            "Insert Blank Frame" -> {
                change(rig.copy(animation = PuppetRigEditing2D.insertFrame(rig.animation, frame.toInt())))
                seek(frame)
            }
            "Delete Frame" -> {
                change(rig.copy(animation = PuppetRigEditing2D.deleteFrame(rig.animation, frame.toInt())))
                seek(frame.coerceAtMost(rig.animation.endFrame.toFloat()))
            }
            "Loop" -> change(rig.copy(animation = rig.animation.copy(loop = !rig.animation.loop)))
            "Play / Pause", "Play" -> {
                if (playing) playing = false
                else {
                    // Playing from the last frame or beyond rewinds to 0 first.
                    if (frame >= rig.animation.endFrame) seek(0f)
                    playing = true
                }
            }
            "Stop" -> {
                playing = false
                seek(0f)
            }
            "Pause" -> playing = false
            "Jump to Start" -> seek(0f)
            "Jump to End" -> seek(rig.animation.endFrame.toFloat())
            "Step Forward" -> seek((frame.toInt() + 1).toFloat())
            "Step Backward" -> seek((frame.toInt() - 1).toFloat())
            "Previous Keyframe" -> {
                // With no earlier key this goes to frame 0; Next Keyframe with no later key goes
                // to endFrame.
                val key = rig.animation.keys.lastOrNull { it.frame < frame }
                seek((key?.frame ?: 0).toFloat())
            }
            "Next Keyframe" -> {
                val key = rig.animation.keys.firstOrNull { it.frame > frame }
                seek(key?.frame?.toFloat() ?: rig.animation.endFrame.toFloat())
            }
            "Save" -> return persist?.invoke() == true
            "Save As" -> saveAs = true
            "Save All" -> return persist?.invoke() == true
            else -> return false
        }
        return true
    }

    /**
     * Membership in these label sets decides which branch of can handles a label. Some labels
     * appear in several sets, and the earliest matching branch in can wins.
     */
    companion object {
        val navigationCommands = setOf(
            "Step Forward", "Step Backward", "Jump to Start", "Jump to End",
            "Previous Keyframe", "Next Keyframe"
        )
        /**
         * Includes the navigation commands, which are the only animation commands allowed while
         * the rig is locked.
         */
        val animationCommands = navigationCommands + setOf(
            "Insert Blank Frame", "Delete Frame", "Mirror Keyframes", "Play",
            "Play / Pause", "Pause", "Stop", "Loop", "Scene Settings",
            "Add Keyframe", "Add Keyframe at Current Frame", "Delete Keyframe",
            "Delete Keyframe at Current Frame", "Linear Interpolation",
            "Ease In/Out Interpolation", "Step Interpolation",
            "Inverse Step Interpolation", "Convert Keyframes to Linear",
            "Convert Keyframes to Ease In/Out", "Convert Keyframes to Step",
            "Convert Keyframes to Inverse Step"
        )
        val projectCommands = setOf(
            "Project Settings", "Model Statistics", "Export Model Statistics"
        )
        val objectCommands = setOf(
            "Copy", "Cut", "Paste", "Delete", "Copy Shape", "Paste Shape"
        )
        val deformerCommands = setOf(
            "Create Warp Deformer", "Create Rotation Deformer", "Reset Deformer",
            "Validate Deformer", "Delete Part / Deformer"
        )
        val meshCommands = setOf(
            "Edit Mesh Manually", "Mirror Mesh", "Reset Mesh", "Apply",
            "Confirm / OK", "Cancel", "Clear"
        )
        /**
         * During a mesh session these view commands stay enabled alongside the mesh commands
         * themselves.
         */
        val meshAllowed = meshCommands + setOf(
            "Show/Hide Mesh", "Show/Hide Grid", "Zoom In", "Zoom Out", "Zoom In (+)",
            "Zoom Out (-)", "Fit", "100%", "Fit to Screen", "Reset View"
        )
        /**
         * Labels here pass the final check in can only when the rig is unlocked, the camera is off
         * and nothing is playing. Reset Mesh is answered earlier, by the meshCommands branch.
         */
        val editing = setOf(
            "Paste Parameter Value", "Reset All Parameters",
            "Initialize Parameter Values", "Reset Parameter Default Values",
            "Random Pose", "Automatic Mesh Generator", "Reset Mesh",
            "Edit Level 1", "Edit Level 2", "Edit Level 3"
        )
        val partCommands = setOf(
            "New Part", "Draw Order Up", "Draw Order Down", "Mask / Clipping Toggle"
        )
        /**
         * A label not in this union gets false from the last branch of can unless an earlier
         * branch has already accepted it.
         */
        val supported = editing + animationCommands + meshCommands + deformerCommands +
            objectCommands + projectCommands + partCommands + setOf(
            "Undo",
            "Redo",
            "Copy Parameter Value",
            "Show/Hide Mesh",
            "Show/Hide Guide Lines",
            "Show/Hide Deformers",
            "Show/Hide Grid",
            "Show/Hide Bounding Box",
            "Show/Hide Canvas Frame",
            "Solo Display",
            "Solo Part",
            "Show / Hide",
            "Batch Show / Hide All",
            "Lock / Unlock",
            "Batch Lock / Unlock All",
            "Arrow Tool",
            "Select All",
            "Select Children",
            "Deselect All",
            "Invert Selection",
            "Zoom In",
            "Zoom In (+)",
            "Zoom Out",
            "Zoom Out (-)",
            "100%",
            "Fit",
            "Fit to Screen",
            "Reset View",
            "Flip Horizontal",
            "Background Color",
            "Save",
            "Save All",
            "Save As",
            "Take Snapshot",
            "Show/Hide Snapshot"
        )
    }
}
