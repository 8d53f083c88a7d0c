/*
 * Shows a dialog for editing a puppet's physics groups and a dialog for baking physics to keys,
 * and runs a per-frame simulation loop that publishes results to `r.physicsOutputs`. Each edit
 * builds a new group with `copy` and swaps it into `r.physicsDraft` by id. Saving and discarding
 * go through `r.applyPhysics` and `r.cancelPhysics`. While the editor is open, the playback loop
 * simulates the draft instead of `r.rig.physics`, so edits preview live. The editor's Reset and
 * Random Motion buttons work by changing `r.physicsReset` and `r.physicsRandom`, which the loop
 * reads. Baking launches `r.bakePhysics` in a coroutine after setting `r.bakeBusy`, and the bake
 * dialog stays locked while that flag is set.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.zenveto.core.doc.PuppetParameterSource2D
import app.zenveto.core.doc.PuppetPendulum2D
import app.zenveto.core.doc.PuppetPhysics2D
import app.zenveto.core.doc.PuppetPhysicsChannel2D
import app.zenveto.core.doc.PuppetPhysicsGroup2D
import app.zenveto.core.doc.PuppetPhysicsInput2D
import app.zenveto.core.doc.PuppetPhysicsOutput2D
import kotlinx.coroutines.launch
import java.util.UUID
import kotlin.math.sin

/**
 * Draws nothing unless `r.physicsOpen` or `r.physicsBakeOpen` is set; both dialogs can be composed
 * at once because the two checks are independent.
 */
@Composable
internal fun PuppetPhysicsPanel2D(r: PuppetRuntime) {
    // The bake coroutine runs in this composition-bound scope, so it is cancelled if the panel
    // leaves composition.
    val scope = rememberCoroutineScope()
    if (r.physicsOpen) {
        // This is re-resolved on every recomposition, so it becomes null when the selected id is
        // null or its group was deleted; that hides the editor section and disables Duplicate.
        val selected = r.physicsDraft.firstOrNull { it.id == r.selectedPhysicsId }
        // Apply is enabled only if the validator accepts the rig with the draft swapped in. An
        // outside tap and Cancel both discard through `cancelPhysics`.
        AlertDialog(
            onDismissRequest = { r.cancelPhysics() },
            confirmButton = {
                TextButton(
                    onClick = { r.applyPhysics() },
                    enabled = PuppetPhysics2D.valid(r.rig.copy(physics = r.physicsDraft)),
                ) { Text("Apply") }
            },
            dismissButton = { TextButton(onClick = { r.cancelPhysics() }) { Text("Cancel") } },
            title = { Text("Physics") },
            text = {
                Column(Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState())) {
                    Text("Secondary motion is previewed live. Apply saves settings; Cancel restores them.")
                    Row {
                        // The new group gets a random UUID and a name numbered from the draft
                        // size, so with two groups it is "Physics 3"; names can repeat after
                        // deletions. Its one output targets the selected deformer or the first
                        // deformer. The enabled check requires a deformer, so `first()` cannot
                        // throw, and it caps the draft at 8 groups.
                        TextButton(
                            onClick = {
                                val group = PuppetPhysicsGroup2D(
                                    id = UUID.randomUUID().toString(),
                                    name = "Physics ${r.physicsDraft.size + 1}",
                                    outputs = listOf(
                                        PuppetPhysicsOutput2D(
                                            r.selectedDeformerId ?: r.rig.deformers.first().id,
                                        ),
                                    ),
                                )
                                r.physicsDraft = r.physicsDraft + group
                                r.selectedPhysicsId = group.id
                            },
                            enabled = r.physicsDraft.size < 8 && r.rig.deformers.isNotEmpty(),
                        ) { Text("Add") }
                        // The duplicate keeps all inputs, outputs and pendulums but gets a fresh
                        // id, so selection and `replace` can tell it apart. Its name is cut to 80
                        // characters, the same limit as the Name field.
                        TextButton(
                            onClick = {
                                selected?.let { group ->
                                    val copy = group.copy(
                                        id = UUID.randomUUID().toString(),
                                        name = (group.name + " copy").take(80),
                                    )
                                    r.physicsDraft = r.physicsDraft + copy
                                    r.selectedPhysicsId = copy.id
                                }
                            },
                            enabled = selected != null && r.physicsDraft.size < 8,
                        ) { Text("Duplicate") }
                    }
                    if (r.rig.deformers.isEmpty()) Text("Create a warp or rotation deformer first.")
                    // Each group is a selectable row; the filled dot marks the group whose id
                    // matches `selected`.
                    r.physicsDraft.forEach { group ->
                        TextButton(onClick = { r.selectedPhysicsId = group.id }) {
                            Text(if (group.id == selected?.id) "● ${group.name}" else "○ ${group.name}")
                        }
                    }
                    selected?.let { group ->
                        fun replace(value: PuppetPhysicsGroup2D) {
                            r.physicsDraft = r.physicsDraft.map { item -> if (item.id == value.id) value else item }
                        }
                        OutlinedTextField(
                            value = group.name,
                            onValueChange = { replace(group.copy(name = it.take(80))) },
                            label = { Text("Name") },
                        )
                        Row {
                            Text("Enabled")
                            Switch(
                                checked = group.enabled,
                                onCheckedChange = { replace(group.copy(enabled = it)) },
                            )
                            // After deleting, the first remaining group is selected, or none if
                            // the draft is now empty.
                            TextButton(
                                onClick = {
                                    val updated = r.physicsDraft.filterNot { it.id == group.id }
                                    r.physicsDraft = updated
                                    r.selectedPhysicsId = updated.firstOrNull()?.id
                                },
                            ) {
                                Text("Delete")
                            }
                        }
                        // Gravity is limited to -10..10 by the slider.
                        PuppetPhysicsSlider2D("Gravity", group.gravity, -10f..10f) {
                            replace(group.copy(gravity = it))
                        }
                        group.inputs.forEachIndexed { index, input ->
                            Text("Input ${index + 1}")
                            // Manual is offered only when the rig has parameters, so
                            // `parameters.first()` below is reached only with a non-empty list.
                            // Choosing Manual binds the first parameter; any other source clears
                            // `parameterId`.
                            PuppetChoice2D(
                                "Source",
                                input.source.name,
                                PuppetParameterSource2D.entries
                                    .filterNot { it == PuppetParameterSource2D.Manual && r.rig.parameters.isEmpty() }
                                    .map { it.name },
                            ) { name ->
                                val source = PuppetParameterSource2D.valueOf(name)
                                replace(
                                    group.copy(
                                        inputs = group.inputs.mapIndexed { itemIndex, value ->
                                            if (index == itemIndex) {
                                                value.copy(
                                                    source = source,
                                                    parameterId = if (source == PuppetParameterSource2D.Manual) r.rig.parameters.first().id else null,
                                                )
                                            } else {
                                                value
                                            }
                                        },
                                    ),
                                )
                            }
                            // The picker is shown only for Manual inputs. The current name is
                            // blank when `parameterId` matches no parameter. A pick is looked up
                            // by name, so duplicate parameter names resolve to the first match.
                            if (input.source == PuppetParameterSource2D.Manual) {
                                val current = r.rig.parameters.firstOrNull { it.id == input.parameterId }?.name.orEmpty()
                                PuppetChoice2D("Parameter", current, r.rig.parameters.map { it.name }) { name ->
                                    val parameter = r.rig.parameters.first { it.name == name }
                                    replace(group.copy(inputs = group.inputs.mapIndexed { itemIndex, value -> if (index == itemIndex) value.copy(parameterId = parameter.id) else value }))
                                }
                            }
                            // The weight can be negative, down to -1, which lets an input push the
                            // opposite way.
                            PuppetPhysicsSlider2D("Weight", input.weight, -1f..1f) {
                                replace(group.copy(inputs = group.inputs.mapIndexed { itemIndex, value -> if (index == itemIndex) value.copy(weight = it) else value }))
                            }
                            // Removal is disabled while only one input is left.
                            TextButton(
                                onClick = { replace(group.copy(inputs = group.inputs.filterIndexed { itemIndex, _ -> itemIndex != index })) },
                                enabled = group.inputs.size > 1,
                            ) { Text("Remove") }
                        }
                        // Inputs are capped at four per group.
                        TextButton(
                            onClick = { replace(group.copy(inputs = group.inputs + PuppetPhysicsInput2D())) },
                            enabled = group.inputs.size < 4,
                        ) { Text("Add input") }
                        group.outputs.forEachIndexed { index, output ->
                            Text("Output ${index + 1}")
                            PuppetChoice2D(
                                "Deformer",
                                r.rig.deformers.firstOrNull { it.id == output.deformerId }?.name.orEmpty(),
                                r.rig.deformers.map { it.name },
                            ) { name ->
                                val deformer = r.rig.deformers.first { it.name == name }
                                // If the change would repeat a deformer/channel pair, it is
                                // dropped without notice and the picker keeps showing the old
                                // deformer.
                                val next = group.copy(outputs = group.outputs.mapIndexed { itemIndex, value -> if (index == itemIndex) value.copy(deformerId = deformer.id) else value })
                                // Each deformer/channel pair may drive only one output.
                                if (next.outputs.map { it.deformerId to it.channel }.distinct().size == next.outputs.size) replace(next)
                            }
                            PuppetChoice2D("Channel", output.channel.name, PuppetPhysicsChannel2D.entries.map { it.name }) { name ->
                                val channel = PuppetPhysicsChannel2D.valueOf(name)
                                // Switching the channel also resets the gain to that channel's
                                // default: 15 for Angle, otherwise 0.1. Both lie inside the slider
                                // ranges below.
                                val next = group.copy(outputs = group.outputs.mapIndexed { itemIndex, value -> if (index == itemIndex) value.copy(channel = channel, gain = if (channel == PuppetPhysicsChannel2D.Angle) 15f else 0.1f) else value })
                                if (next.outputs.map { it.deformerId to it.channel }.distinct().size == next.outputs.size) replace(next)
                            }
                            // The gain range depends on the channel: ±90 for Angle, ±0.5 for the
                            // other channels.
                            PuppetPhysicsSlider2D("Gain", output.gain, (if (output.channel == PuppetPhysicsChannel2D.Angle) -90f else -0.5f)..(if (output.channel == PuppetPhysicsChannel2D.Angle) 90f else 0.5f)) {
                                replace(group.copy(outputs = group.outputs.mapIndexed { itemIndex, value -> if (index == itemIndex) value.copy(gain = it) else value }))
                            }
                            TextButton(
                                onClick = { replace(group.copy(outputs = group.outputs.filterIndexed { itemIndex, _ -> itemIndex != index })) },
                                enabled = group.outputs.size > 1,
                            ) { Text("Remove") }
                        }
                        // This finds the first deformer/channel pair, in rig order and then enum
                        // order, that this group does not yet use. It is null when every pair is
                        // taken, which disables Add output.
                        val unused = r.rig.deformers.flatMap { deformer ->
                            PuppetPhysicsChannel2D.entries.map { deformer.id to it }
                        }.firstOrNull { (deformerId, channel) ->
                            group.outputs.none { it.deformerId == deformerId && it.channel == channel }
                        }
                        // The new output takes the same default gain that a channel switch
                        // applies. Outputs are capped at four.
                        TextButton(
                            onClick = {
                                unused?.let { (deformerId, channel) ->
                                    replace(group.copy(outputs = group.outputs + PuppetPhysicsOutput2D(deformerId, channel, if (channel == PuppetPhysicsChannel2D.Angle) 15f else 0.1f)))
                                }
                            },
                            enabled = group.outputs.size < 4 && unused != null,
                        ) { Text("Add output") }
                        // Mass is limited to 0.1..10, stiffness to 1..400 and damping to 0..100,
                        // so mass never reaches zero through these sliders.
                        group.pendulums.forEachIndexed { index, pendulum ->
                            Text("Pendulum ${index + 1}")
                            PuppetPhysicsSlider2D("Mass", pendulum.mass, 0.1f..10f) { value ->
                                replace(group.copy(pendulums = group.pendulums.mapIndexed { itemIndex, old -> if (index == itemIndex) pendulum.copy(mass = value) else old }))
                            }
                            PuppetPhysicsSlider2D("Stiffness", pendulum.stiffness, 1f..400f) { value ->
                                replace(group.copy(pendulums = group.pendulums.mapIndexed { itemIndex, old -> if (index == itemIndex) pendulum.copy(stiffness = value) else old }))
                            }
                            PuppetPhysicsSlider2D("Damping", pendulum.damping, 0f..100f) { value ->
                                replace(group.copy(pendulums = group.pendulums.mapIndexed { itemIndex, old -> if (index == itemIndex) pendulum.copy(damping = value) else old }))
                            }
                            // At least one pendulum must remain, and Add pendulum below stops at
                            // eight.
                            TextButton(
                                onClick = { replace(group.copy(pendulums = group.pendulums.filterIndexed { itemIndex, _ -> itemIndex != index })) },
                                enabled = group.pendulums.size > 1,
                            ) { Text("Remove") }
                        }
                        TextButton(
                            onClick = { replace(group.copy(pendulums = group.pendulums + PuppetPendulum2D())) },
                            enabled = group.pendulums.size < 8,
                        ) { Text("Add pendulum") }
                    }
                    Row {
                        // `physicsReset` is a key of the playback `LaunchedEffect`, so
                        // incrementing it restarts the loop with a fresh simulator and zeroed
                        // time.
                        TextButton(onClick = { r.physicsReset += 1 }) { Text("Reset") }
                        // Toggling random motion also bumps the reset counter, so the simulation
                        // restarts from rest in either mode.
                        TextButton(
                            onClick = {
                                r.physicsRandom = !r.physicsRandom
                                r.physicsReset += 1
                            },
                        ) { Text(if (r.physicsRandom) "Stop Random Motion" else "Random Motion") }
                    }
                }
            },
        )
    }

    // `interval` and `error` are remembered only while this dialog is composed, so reopening it
    // starts again at "12" with no error. The dialog cannot be dismissed while `bakeBusy` is set.
    // Bake is enabled only for whole numbers from 1 to 120. It snapshots `r.rig` before launching,
    // then hands `bakePhysics` a callback that writes into `error`.
    if (r.physicsBakeOpen) {
        var interval by remember { mutableStateOf("12") }
        var error by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { if (!r.bakeBusy) r.physicsBakeOpen = false },
            confirmButton = {
                TextButton(
                    enabled = !r.bakeBusy && interval.toIntOrNull()?.let { it in 1..120 } == true,
                    onClick = {
                        val every = interval.toIntOrNull() ?: return@TextButton
                        val base = r.rig
                        r.bakeBusy = true
                        scope.launch { r.bakePhysics(base, every) { error = it } }
                    },
                ) { Text("Bake") }
            },
            dismissButton = { TextButton(enabled = !r.bakeBusy, onClick = { r.physicsBakeOpen = false }) { Text("Cancel") } },
            title = { Text("Bake Physics") },
            text = {
                Column {
                    Text("Bakes secondary motion to deformer keys and disables live physics to avoid doubling it. Maximum 128 keys, 120 seconds.")
                    OutlinedTextField(
                        value = interval,
                        onValueChange = { interval = it },
                        enabled = !r.bakeBusy,
                        label = { Text("Interval") },
                    )
                    // The spinner shows while `bakeBusy` is set. The error text sits below it and
                    // is empty until `bakePhysics` reports one.
                    if (r.bakeBusy) CircularProgressIndicator()
                    Text(error)
                }
            },
        )
    }
}

/**
 * The label shows the stored value to two decimals in the default locale. The thumb is clamped
 * into `range` for display only, so an out-of-range value keeps its true number in the label until
 * the slider is dragged.
 */
@Composable
private fun PuppetPhysicsSlider2D(
    name: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    onChange: (Float) -> Unit,
) {
    Text("$name: ${"%.2f".format(value)}")
    Slider(value = value.coerceIn(range), onValueChange = onChange, valueRange = range)
}

/**
 * Runs the live physics simulation while the screen is at least STARTED, some relevant group is
 * enabled, the puppet is loaded, and no capture, geometry edit or keyform edit is active.
 */
@Composable
internal fun PuppetPhysicsPlayback2D(r: PuppetRuntime) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // This starts from the current lifecycle state and is then updated by the observer below on
    // every lifecycle event.
    var resumed by remember {
        mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
    }
    // The observer is keyed to the lifecycle instance and removed on dispose, so a new lifecycle
    // owner gets a new observer.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, _ ->
            resumed = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // While the dialog is open, the draft decides whether anything is enabled; otherwise the
    // applied rig decides.
    val enabled = (if (r.physicsOpen) r.physicsDraft else r.rig.physics).any { it.enabled }
    // A change to any key cancels the running loop, whose `finally` clears outputs, and starts a
    // new loop with a new simulator and zeroed timing.
    LaunchedEffect(
        r.generation,
        r.physicsReset,
        r.captureActive,
        r.geometryEditing,
        r.keyformEditing,
        r.loaded,
        resumed,
        enabled,
    ) {
        // The simulator and timing are local to this launch, so every restart begins from a rest
        // state.
        val simulator = PuppetPhysics2D.Simulator()
        var previous = 0L
        var time = 0f
        try {
            // The condition is checked again before each frame, so the loop ends as soon as one of
            // these reads turns false.
            while (resumed && enabled && r.loaded && !r.captureActive && !r.geometryEditing && !r.keyformEditing) {
                withFrameNanos { now ->
                    val dt = if (previous == 0L) 0f else ((now - previous) / 1_000_000_000f).coerceIn(0f, 0.1f)
                    previous = now
                    time += dt
                    // While the dialog is open, the draft groups are simulated on the current rig,
                    // which gives the live preview.
                    val source = if (r.physicsOpen) r.rig.copy(physics = r.physicsDraft) else r.rig
                    // Outputs are computed only if some group is enabled and the rig validates;
                    // otherwise they are emptied. The random drive is `sin(time * 1.5)`, which
                    // swings between -1 and 1 about every 4.19 seconds (2π / 1.5). It is applied
                    // only while the editor is open with random motion on, and null is passed
                    // otherwise.
                    r.physicsOutputs = if (source.physics.any { it.enabled } && PuppetPhysics2D.valid(source)) simulator.step(source, dt, if (r.physicsOpen && r.physicsRandom) sin(time * 1.5f) else null) else emptyMap()
                }
            }
        } finally {
            // This runs whether the loop ends normally or the effect is cancelled, so no simulated
            // outputs remain once it stops.
            r.physicsOutputs = emptyMap()
        }
    }
}
