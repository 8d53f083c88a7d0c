/*
 * Gates and runs the parameter panel's commands on PuppetRuntime, and drives the keyform and
 * physics editing sessions. canParameter decides whether a command string is enabled, and
 * performParameter carries it out. Most commands build a new rig with one parameter replaced and
 * pass it to change or checkedChange. checkedChange, applyKeyform and applyPhysics first run
 * PuppetRigCodec.encode on the candidate rig, commit it only if that call does not throw, and
 * otherwise put the exception message in notice. A keyform session opens with beginKeyform, which
 * stores the rig, frame and overlay, and closes with applyKeyform or cancelKeyform; physics edits
 * go to a draft list opened by beginPhysics.
 */
package app.zenveto.studio.ui

import app.zenveto.core.doc.PuppetKeyform2D
import app.zenveto.core.doc.PuppetMeshOffset2D
import app.zenveto.core.doc.PuppetParameters2D
import app.zenveto.core.doc.PuppetRig2D
import app.zenveto.core.doc.PuppetRigCodec

internal fun PuppetRuntime.canParameter(command: String): Boolean {
    // Every command is disabled while the document is not loaded or another mode is busy, so the
    // per-command rules below only apply to an idle, loaded document.
    if (!loaded || locked || playing || cameraActive || captureActive || importBusy || pendingAuthoring) return false
    val parameter = selectedParameter
    // Parameters and folders are each capped at 16 entries, and commands that add or remove
    // keyforms are off in animation mode; unknown strings return false.
    return when (command) {
        "New Parameter" -> !animationMode && rig.parameters.size < 16
        "New Blend Shape Parameter" -> !animationMode && rig.parameters.size < 16
        "New Folder" -> !animationMode && rig.parameterFolders.size < 16
        "Parameter Settings" -> parameter != null
        "Parameter Bookmarks" -> true
        "Delete Parameter" -> !animationMode && (parameter != null || selectedParameterFolder != null)
        "Add 2 Keyforms", "Add 3 Keyforms" -> parameter != null && !animationMode
        "Edit Keyforms Manually" -> parameter != null && !animationMode
        "Delete Keyform" -> !animationMode && parameter?.keyforms?.any {
            // A keyform must sit within 0.00001 of the current value, e.g. value 0.5 and a keyform
            // at 0.500004; performParameter uses the same tolerance when it deletes.
            kotlin.math.abs(it.value - parameter.value) < 0.00001f
        } == true
        "Extended Interpolation (Linear / Curved)" -> parameter != null
        "Reset Parameter" -> parameter != null
        "Repeat / Loop Parameter" -> parameter != null
        "Link / Unlink Parameters" -> parameter != null
        "Reflect Motion" -> parameter != null && !animationMode && parameter.keyforms.isNotEmpty()
        else -> false
    }
}

/**
 * Uses the same command strings as canParameter but does not re-check its conditions; commands
 * that need a selection return early when none exists.
 */
internal fun PuppetRuntime.performParameter(command: String) {
    val parameter = selectedParameter
    when (command) {
        "New Parameter" -> {
            // Only opens the settings panel in creation mode; no parameter is added to the rig
            // here.
            parameterCreating = true
            parameterBlend = command == "New Blend Shape Parameter"
            parameterSettingsOpen = true
        }
        "New Blend Shape Parameter" -> {
            parameterCreating = true
            parameterBlend = command == "New Blend Shape Parameter"
            parameterSettingsOpen = true
        }
        "New Folder" -> parameterFolderOpen = true
        "Parameter Settings" -> { parameterCreating = false; parameterSettingsOpen = true }
        "Parameter Bookmarks" -> parameterBookmarksOnly = !parameterBookmarksOnly
        "Add 2 Keyforms", "Add 3 Keyforms" -> {
            if (parameter == null) return
            // For min -1 and max 1, two keyforms go at -1 and 1, and three add 0 between them.
            val values = if (command == "Add 2 Keyforms") {
                listOf(parameter.min, parameter.max)
            } else {
                listOf(parameter.min, (parameter.min + parameter.max) / 2f, parameter.max)
            }
            // Values within 0.000001 of an existing keyform are skipped, so repeating the command
            // adds no duplicates, and the merged list stays sorted by value.
            val added = values
                .filter { value -> parameter.keyforms.none { kotlin.math.abs(it.value - value) < 0.000001f } }
                .map { PuppetKeyform2D(it) }
            val keyforms = (parameter.keyforms + added).sortedBy { it.value }
            val parameters = rig.parameters.map {
                if (it.id == parameter.id) it.copy(keyforms = keyforms) else it
            }
            checkedChange(rig.copy(parameters = parameters))
        }
        "Edit Keyforms Manually" -> beginKeyform()
        "Delete Parameter" -> {
            if (parameter != null) {
                // Clears links that point at the deleted id, drops its animation track and removes
                // every physics group with an input reading it, so nothing keeps referring to the
                // id.
                val parameters = rig.parameters
                    .filter { it.id != parameter.id }
                    .map { if (it.linkedTo == parameter.id) it.copy(linkedTo = null) else it }
                val animation = rig.animation.copy(
                    parameterTracks = rig.animation.parameterTracks.filter { it.id != parameter.id },
                )
                val physics = rig.physics.filterNot { group ->
                    group.inputs.any { it.parameterId == parameter.id }
                }
                change(rig.copy(
                    parameters = parameters,
                    animation = animation,
                    physics = physics,
                ))
                // Selection moves to the first entry of rig.parameters, or null when that list is
                // empty.
                selectedParameterId = rig.parameters.firstOrNull()?.id
            } else {
                // With no parameter selected, the selected folder is deleted instead; the
                // parameters inside it are kept with their folder cleared.
                val id = selectedParameterFolder ?: return
                // filterList wraps the id in a one-element list, so the subtraction removes every
                // folder entry equal to it.
                val folders = rig.parameterFolders - filterList(id)
                val parameters = rig.parameters.map {
                    if (it.folder == id) it.copy(folder = "") else it
                }
                change(rig.copy(parameters = parameters, parameterFolders = folders))
                selectedParameterFolder = null
            }
        }
        "Delete Keyform" -> {
            if (parameter == null) return
            val parameters = rig.parameters.map {
                if (it.id == parameter.id) {
                    // Keeps the keyforms at least 0.00001 away from the current value, which is
                    // the inverse of the enabling test in canParameter.
                    val kept = parameter.keyforms.filter { keyform ->
                        kotlin.math.abs(keyform.value - parameter.value) >= 0.00001f
                    }
                    it.copy(keyforms = kept)
                } else {
                    it
                }
            }
            checkedChange(rig.copy(parameters = parameters))
        }
        "Extended Interpolation (Linear / Curved)" -> {
            if (parameter == null) return
            val parameters = rig.parameters.map {
                // Toggles from the selected snapshot and commits through change directly, without
                // the encode check.
                if (it.id == parameter.id) it.copy(smooth = !parameter.smooth) else it
            }
            change(rig.copy(parameters = parameters))
        }
        "Link / Unlink Parameters" -> {
            if (parameter == null) return
            // A linked parameter is unlinked at once; an unlinked one opens the settings panel in
            // edit mode.
            if (parameter.linkedTo != null) {
                val parameters = rig.parameters.map {
                    if (it.id == parameter.id) it.copy(linkedTo = null) else it
                }
                change(rig.copy(parameters = parameters))
            } else {
                parameterCreating = false
                parameterSettingsOpen = true
            }
        }
        "Repeat / Loop Parameter" -> {
            if (parameter == null) return
            val parameters = rig.parameters.map {
                if (it.id == parameter.id) it.copy(repeat = !parameter.repeat) else it
            }
            change(rig.copy(parameters = parameters))
        }
        "Reset Parameter" -> {
            if (parameter == null) return
            change(PuppetParameters2D.withValue(rig, parameter.id, parameter.defaultValue))
        }
        "Reflect Motion" -> {
            if (parameter == null) return
            // Each value is reflected about the middle of the range: with min 0 and max 10, a
            // keyform at 2 moves to 8. The order reverses, so the list is re-sorted.
            val mirrored = parameter.keyforms.map { keyform ->
                val nextValue = parameter.min + parameter.max - keyform.value
                val deformers = keyform.deformers.map { state ->
                    val offsets = if (state.offsets.isEmpty()) {
                        emptyList()
                    } else {
                        // Mirror the offset grid horizontally, row by row.
                        (0 until state.offsets.size).map { index ->
                            val row = index / (state.columns + 1)
                            // Offsets form rows of columns + 1 points. With columns 2, index 3
                            // (row 1, column 0) reads source index 5 (row 1, column 2), and its x
                            // is negated.
                            val column = index % (state.columns + 1)
                            val source = state.offsets[
                                row * (state.columns + 1) + (state.columns - column)
                            ]
                            PuppetMeshOffset2D(-source.x, source.y)
                        }
                    }
                    // Deformer x and angle, and part x below, are negated to mirror across the
                    // vertical axis; y values are kept.
                    state.copy(x = -state.x, angle = -state.angle, offsets = offsets)
                }
                val parts = keyform.parts.map { it.copy(x = -it.x) }
                keyform.copy(value = nextValue, deformers = deformers, parts = parts)
            }.sortedBy { it.value }
            val parameters = rig.parameters.map {
                if (it.id == parameter.id) it.copy(keyforms = mirrored) else it
            }
            checkedChange(rig.copy(parameters = parameters))
        }
    }
}

private fun filterList(s: String): List<String> = listOf(s)

/**
 * encode only validates, and its output is discarded. On failure the rig is untouched, notice
 * holds the message and false is returned.
 */
internal fun PuppetRuntime.checkedChange(next: PuppetRig2D): Boolean {
    return try {
        PuppetRigCodec.encode(next)
        change(next)
        notice = ""
        true
    } catch (exception: Exception) {
        notice = exception.message ?: "Invalid model"
        false
    }
}

/**
 * Saves the rig, frame and overlay for later restoring. keyformBase is taken after seek(0f). The
 * preview rig is evaluated at the value but keeps the unevaluated parameter list, and the deformer
 * overlay is forced on.
 */
internal fun PuppetRuntime.beginKeyform() {
    val parameter = selectedParameter ?: return
    if (pendingAuthoring || locked || playing || cameraActive || captureActive || animationMode) return
    keyformOriginal = rig
    keyformFrame = frame
    keyformOverlay = deformers
    // For a range of 0 to 1, a stored value of 1.2 is edited as 1.
    val value = parameter.value.coerceIn(parameter.min, parameter.max)
    seek(0f)
    keyformBase = rig
    rig = PuppetParameters2D.evaluate(rig, parameter.id, value).copy(parameters = rig.parameters)
    keyformValue = value
    keyformEditing = true
    deformers = true
    snapshotVisible = false
    notice = ""
}

/**
 * Ends any nested deformer or mesh edit first. The saved state is restored only if a session
 * stored it, but physicsReset is bumped either way.
 */
internal fun PuppetRuntime.cancelKeyform() {
    if (deformerEditing) cancelDeformer()
    if (meshEditing) cancelMesh()
    keyformOriginal?.let {
        rig = it
        frame = keyformFrame
        deformers = keyformOverlay
    }
    keyformOriginal = null
    keyformBase = null
    keyformEditing = false
    physicsReset += 1
}

/**
 * Refuses while geometryEditing is set or no session is active. The captured keyform replaces any
 * keyform within 0.000001 of its value and is saved on top of the pre-session rig.
 */
internal fun PuppetRuntime.applyKeyform(): Boolean {
    if (geometryEditing) return false
    val base = keyformOriginal ?: return false
    val authoring = keyformBase ?: return false
    val id = selectedParameterId ?: return false
    val parameters = try {
        val keyform = PuppetParameters2D.capture(authoring, rig, keyformValue)
        // first throws if the id is missing from the saved rig, and the catch turns that into a
        // notice that leaves the session open.
        val parameter = base.parameters.first { it.id == id }
        val keyforms = (parameter.keyforms.filter {
            kotlin.math.abs(it.value - keyform.value) > 0.000001f
        } + keyform).sortedBy { it.value }
        base.parameters.map {
            if (it.id == id) it.copy(value = keyformValue, keyforms = keyforms) else it
        }
    } catch (exception: Exception) {
        notice = exception.message ?: "Keyform could not be saved"
        return false
    }
    return try {
        val saved = PuppetParameters2D.withValue(
            base.copy(parameters = parameters),
            id,
            keyformValue,
        )
        PuppetRigCodec.encode(saved)
        // The preview is swapped back to the pre-session rig, frame and overlay before the saved
        // rig is committed.
        rig = base
        frame = keyformFrame
        deformers = keyformOverlay
        keyformEditing = false
        keyformOriginal = null
        keyformBase = null
        change(saved)
        physicsReset += 1
        notice = ""
        true
    } catch (exception: Exception) {
        notice = exception.message ?: "Keyform could not be saved"
        false
    }
}

/**
 * Edits go to physicsDraft, which starts as the rig's physics list; the rig itself changes only in
 * applyPhysics.
 */
internal fun PuppetRuntime.beginPhysics() {
    if (pendingAuthoring || playing || cameraActive || !loaded) return
    physicsDraft = rig.physics
    physicsOpen = true
    physicsRandom = false
    selectedPhysicsId = physicsDraft.firstOrNull()?.id
    physicsReset += 1
}

internal fun PuppetRuntime.cancelPhysics() {
    physicsOpen = false
    physicsRandom = false
    physicsDraft = emptyList()
    physicsOutputs = emptyMap()
    physicsReset += 1
}

/**
 * On encode failure the panel stays open and the draft is kept.
 */
internal fun PuppetRuntime.applyPhysics(): Boolean {
    val next = rig.copy(physics = physicsDraft)
    return try {
        PuppetRigCodec.encode(next)
        physicsOpen = false
        physicsRandom = false
        change(next)
        physicsDraft = emptyList()
        physicsOutputs = emptyMap()
        physicsReset += 1
        true
    } catch (exception: Exception) {
        notice = exception.message ?: "Invalid physics settings"
        false
    }
}

internal fun PuppetRuntime.cancelAuthoring() {
    // Only the first active mode in this order is cancelled, so during a keyform session with a
    // deformer edit only the deformer edit ends.
    when {
        deformerEditing -> cancelDeformer()
        meshEditing -> cancelMesh()
        keyformEditing -> cancelKeyform()
        physicsOpen -> cancelPhysics()
    }
}
