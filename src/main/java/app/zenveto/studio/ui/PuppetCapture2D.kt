/*
 * Renders a 2D puppet rig into 480×640 frames and provides a Compose screen that previews, records
 * and exports those frames. In world mode the art stands on a gradient backdrop; in face mode a
 * camera frame fills the canvas and the puppet's head region is drawn into an oval over the
 * tracked face. The screen keeps the rig, camera frame, face box and recording flags in Compose
 * state. A long-running effect polls the recording flag, renders frames at 12 fps into PNG files
 * and then encodes them to an MP4. The user can then hand the frames to the tween editor or share
 * the video.
 */
@file:OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
package app.zenveto.studio.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Share
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color as ComposeColor
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.zenveto.core.doc.PuppetAnimationPlayer2D
import app.zenveto.core.doc.PuppetDeformerAnimation2D
import app.zenveto.core.doc.PuppetParameters2D
import app.zenveto.core.doc.PuppetPhysics2D
import app.zenveto.core.doc.PuppetRig2D
import app.zenveto.core.doc.PuppetRigEvaluator2D
import app.zenveto.core.export.CancelSignal
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Wraps a single texture in a PuppetArt2D keyed by the rig's texture name, sized to that bitmap,
 * and renders it with no physics offsets.
 */
internal fun renderPuppetCapture(
    target: Canvas,
    w: Int,
    h: Int,
    texture: Bitmap,
    rig: PuppetRig2D,
    camera: Bitmap?,
    face: RectF?,
    faceMode: Boolean
) = renderPuppetCaptureArt(target, w, h, PuppetArt2D("legacy", texture.width, texture.height, mapOf(rig.texture to texture)), rig, camera, face, faceMode)

/**
 * The canvas save made in either branch is paired with the restore after drawing. The early return
 * in face mode exits before any save, so it never leaves an unmatched restore.
 */
internal fun renderPuppetCaptureArt(
    target: Canvas,
    w: Int,
    h: Int,
    art: PuppetArt2D,
    rig: PuppetRig2D,
    camera: Bitmap?,
    face: RectF?,
    faceMode: Boolean,
    physics: Map<String, Float> = emptyMap()
) {
    // Anti-aliasing and bitmap filtering apply to the backdrop, the camera bitmap and the oval
    // fills alike, since one Paint is reused.
    val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    paint.color = Color.rgb(27, 37, 47); target.drawRect(0f, 0f, w.toFloat(), h.toFloat(), paint)
    if (faceMode) {
        // Without a camera frame or face box, face mode draws only the flat fill.
        if (camera == null || face == null) return
        // Cover scaling fills the whole target and crops the overflow. For a 640×480 camera on
        // 480×640, scale = max(0.75, 1.333) = 1.333, the image is 853×640, ox = −187 and oy = 0.
        val scale = maxOf(w / camera.width.toFloat(), h / camera.height.toFloat()); val ox = (w - camera.width * scale) / 2f; val oy = (h - camera.height * scale) / 2f
        target.drawBitmap(camera, null, RectF(ox, oy, ox + camera.width * scale, oy + camera.height * scale), paint)
        // The face box is in 0..1 fractions of the camera bitmap. With the numbers above, a left
        // of 0.4 maps to −187 + 0.4·853 ≈ 154.
        val mapped = RectF(ox + face.left * camera.width * scale, oy + face.top * camera.height * scale, ox + face.right * camera.width * scale, oy + face.bottom * camera.height * scale)
        // The oval is enlarged around the face centre, to 1.65× the box width and 1.55× its
        // height.
        val cx = mapped.centerX(); val cy = mapped.centerY(); val width = mapped.width() * 1.65f; val height = mapped.height() * 1.55f
        val crop = RectF(cx - width / 2f, cy - height / 2f, cx + width / 2f, cy + height / 2f)
        // The oval is filled first, so areas the art leaves transparent show this light fill
        // rather than the camera. Everything drawn afterwards is clipped to the oval.
        paint.color = Color.rgb(246, 241, 235); target.drawOval(crop, paint); target.save(); val clip = Path(); clip.addOval(crop, Path.Direction.CW); target.clipPath(clip)
        // Map the head region of the art (or the built-in face area) onto the oval over the tracked face.
        target.translate(crop.left, crop.top); val deformer = rig.deformers.firstOrNull { it.name.lowercase(Locale.ROOT) in setOf("head", "tête", "cabeza") }
        // Source region as fractions of the art size. A built-in face uses a fixed band, a named
        // head deformer uses its own bounds, and with neither the whole art (0, 0, 1, 1) is used.
        val sx = if (rig.builtinFace) .25f else deformer?.left ?: 0f; val sy = if (rig.builtinFace) .02f else deformer?.top ?: 0f; val sw = if (rig.builtinFace) .5f else deformer?.width ?: 1f; val sh = if (rig.builtinFace) .29f else deformer?.height ?: 1f
        // Canvas transforms apply to later drawing in reverse order, so art point (art.width·sx,
        // art.height·sy) lands on the crop's top-left corner. Example: crop width 300, art width
        // 1000 and sw 0.5 give an x scale of 0.6.
        target.scale(crop.width() / (art.width * sw), crop.height() / (art.height * sh)); target.translate(-art.width * sx, -art.height * sy)
    } else {
        // The gradient shader overrides the flat colour until it is cleared on the next line.
        paint.shader = LinearGradient(0f, 0f, 0f, h.toFloat(), intArrayOf(0xFF203847.toInt(), 0xFF476359.toInt()), null, Shader.TileMode.CLAMP)
        target.drawRect(0f, 0f, w.toFloat(), h.toFloat(), paint); paint.shader = null; paint.color = 0xFF668477.toInt()
        target.drawOval(-w * .3f, h * .72f, w * 1.3f, h * 1.2f, paint)
        // Fits the art within 90% of the width and 94% of the height, centred horizontally and
        // resting on the bottom edge. Art of 1000×1500 on 480×640 gives scale 0.401, a height of
        // 602 and a y offset of 38.
        val scale = minOf(w * .9f / art.width, h * .94f / art.height); target.save(); target.translate((w - art.width * scale) / 2f, h - art.height * scale); target.scale(scale, scale)
    }
    // Physics values are passed to the evaluator alongside the rig. The restore drops the oval
    // clip and all transforms.
    drawPuppetArt2D(target, art, PuppetRigEvaluator2D.evaluate(rig, physics)); target.restore()
}

/**
 * Most interactive controls are disabled while busy, and the mode chips are also locked while
 * recording, so state is not changed under an export or import.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PuppetCapture2D(vm: EditorViewModel, lang: String, initialRig: PuppetRig2D, close: () -> Unit) {
    // Passes English, French and Spanish text to starText along with the current language.
    fun tr(a: String, b: String, c: String) = starText(lang, a, b, c)
    val context = LocalContext.current; val owner = LocalLifecycleOwner.current; val scope = rememberCoroutineScope()
    // The art can be null until it is ready. The preview then draws nothing, and the record button
    // stays disabled.
    val art = rememberPuppetArt2D(context, initialRig)
    val physicsPreview = remember { mutableStateOf<Map<String, Float>>(emptyMap()) }
    // The recording effect is keyed on Unit and never restarts, so it reads the art through this
    // holder to see the latest value.
    val artState = rememberUpdatedState(art)
    val rig = remember { mutableStateOf(initialRig) }; val faceMode = remember { mutableStateOf(false) }; val tracking = remember { mutableStateOf(false) }
    // lastCamera holds the elapsed-realtime time of the most recent camera frame and drives the
    // 1.5 s face-loss check.
    val camera = remember { mutableStateOf<Bitmap?>(null) }; val face = remember { mutableStateOf<RectF?>(null) }; val lastCamera = remember { mutableLongStateOf(0L) }
    // active starts from the current lifecycle state so the physics loop is correct on first
    // composition, before any event arrives.
    val recording = remember { mutableStateOf(false) }; val active = remember { mutableStateOf(owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) }
    val busy = remember { mutableStateOf(false) }; val frameCount = remember { mutableIntStateOf(0) }; val message = remember { mutableStateOf("") }
    val take = remember { mutableStateOf<File?>(null) }; val captured = remember { mutableStateOf<List<File>>(emptyList()) }; val saved = remember { mutableStateOf<File?>(null) }
    // Passed to the MP4 export and cancelled when the screen leaves composition.
    val animationCancel = remember { CancelSignal() }
    // A first back press only stops recording. While busy, back does nothing. Otherwise the
    // captured frame files are deleted before closing.
    fun back() { if (recording.value) recording.value = false else if (!busy.value) { captured.value.forEach(File::delete); close() } }
    vm.platform?.HandleBack(true, ::back)
    // On stop, recording and tracking end and the camera data is dropped. The recording loop then
    // exits on its own because the flag is false.
    DisposableEffect(owner.lifecycle) { val observer = LifecycleEventObserver { _, event -> active.value = owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED); if (event == Lifecycle.Event.ON_STOP) { recording.value = false; tracking.value = false; face.value = null; camera.value = null } }; owner.lifecycle.addObserver(observer); onDispose { owner.lifecycle.removeObserver(observer); animationCancel.cancel() } }
    // Captures frames at 12 fps (at most 180 frames / 15 seconds), then encodes them to an MP4.
    LaunchedEffect(Unit) { while (isActive) { if (!recording.value) { delay(50); continue }; val directory = File(context.filesDir, "puppet-recordings/${UUID.randomUUID()}").apply(File::mkdirs); take.value = directory; captured.value.forEach(File::delete); captured.value = emptyList(); saved.value = null; frameCount.intValue = 0; message.value = ""; val started = SystemClock.elapsedRealtime(); val physics = PuppetPhysics2D.Simulator()
        // Recording ends at whichever comes first: the user stopping, 180 frames, or 15 s of wall
        // time.
        try { while (recording.value && frameCount.intValue < 180 && SystemClock.elapsedRealtime() - started < 15_000L) {
            // Maps the recording frame index onto the animation timeline. At 24 fps, index 6 gives
            // frame 12. Looping wraps with endFrame + 1, so index 25 with endFrame 47 gives 50 %
            // 48 = 2. Writing the result back into rig also animates the on-screen preview.
            if (!faceMode.value && !tracking.value && rig.value.animation.keys.isNotEmpty()) { val scene = rig.value.animation; val timeline = frameCount.intValue * scene.fps / 12f; if (!scene.loop && timeline > scene.endFrame) break; val frame = if (scene.loop) timeline % (scene.endFrame + 1f) else timeline; rig.value = rig.value.copy(pose = PuppetAnimationPlayer2D.pose(scene, frame, rig.value.pose), deformers = PuppetDeformerAnimation2D.evaluate(scene, frame, rig.value.deformers), parameters = PuppetParameters2D.sampleTracks(scene, frame, rig.value.parameters)) }
            // A face box or camera frame that is missing or older than 1.5 s ends the take with a
            // message. The frames captured so far are kept.
            if (faceMode.value && (face.value == null || camera.value == null || SystemClock.elapsedRealtime() - lastCamera.longValue > 1_500L)) { message.value = tr("Face lost — recording stopped", "Visage perdu — arrêt", "Rostro perdido — detenido"); break }
            // Each frame gets a fresh offscreen bitmap. Physics steps 0 s on the first frame and
            // 1/12 s after that. Four-digit padding (frame-0007) keeps name order equal to capture
            // order. The delay targets an absolute schedule of started + n·1000/12 ms, so after 3
            // frames the goal is started + 250 ms and slow frames do not accumulate drift. A
            // minimum of 1 ms still yields to other work.
            val bitmap = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888); renderPuppetCaptureArt(Canvas(bitmap), 480, 640, artState.value ?: error("Textures not ready"), rig.value, camera.value, face.value, faceMode.value, physics.step(rig.value, if (frameCount.intValue == 0) 0f else 1f / 12f)); val file = File(directory, "frame-${frameCount.intValue.toString().padStart(4, '0')}.png"); withContext(Dispatchers.IO) { file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }; captured.value = captured.value + file; frameCount.intValue += 1; delay((started + frameCount.intValue * 1000L / 12L - SystemClock.elapsedRealtime()).coerceAtLeast(1))
            }
        } catch (error: CancellationException) { throw error } catch (error: Exception) { message.value = error.message ?: "Recording failed" } finally { recording.value = false }
        // A take with no frames skips encoding. busy then locks the controls until the export
        // finishes.
        if (captured.value.isEmpty()) continue; busy.value = true
        // The encode runs on the IO dispatcher. If it fails, captured is left intact, so the
        // frames can still be opened in the tween editor.
        try { val frames = captured.value; val output = File(directory, "fox-recording.mp4"); withContext(Dispatchers.IO) { exportMp4(output, vm, frames, animationCancel) }; saved.value = output; message.value = tr("Video saved · open in Tween to edit", "Vidéo enregistrée · ouvrir dans Interpolation", "Vídeo guardado · abrir en Interpolación") }
        catch (error: Exception) { message.value = error.message ?: "Video export failed; frames retained" } finally { busy.value = false }
    } }
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).systemBarsPadding(), Arrangement.Top, Alignment.Start) {
        // Choosing the camera-face chip also switches tracking on. Turning tracking off clears the
        // camera frame and face box. The toggle is ignored while recording.
        FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) { TextButton(::back, enabled = !busy.value) { Icon(CyIcons.Back, null, Modifier.size(18.dp)); Text(tr("Back", "Retour", "Volver"), color = ComposeColor.White) }; FilterChip(!faceMode.value, { if (!recording.value && !busy.value) faceMode.value = false }, { Text(tr("World", "Monde", "Mundo")) }, enabled = !recording.value && !busy.value, colors = FilterChipDefaults.filterChipColors(labelColor = ComposeColor.White, selectedContainerColor = MaterialTheme.colorScheme.primary.copy(.25f), selectedLabelColor = ComposeColor.White)); FilterChip(faceMode.value, { if (!recording.value && !busy.value) { faceMode.value = true; tracking.value = true } }, { Text(tr("My camera face", "Mon visage caméra", "Mi rostro cámara")) }, enabled = !recording.value && !busy.value, colors = FilterChipDefaults.filterChipColors(labelColor = ComposeColor.White, selectedContainerColor = MaterialTheme.colorScheme.primary.copy(.25f), selectedLabelColor = ComposeColor.White)); TextButton({ if (!recording.value) { tracking.value = !tracking.value; if (!tracking.value) { face.value = null; camera.value = null } } }, enabled = !busy.value) { Icon(Icons.Filled.PhotoCamera, null, Modifier.size(18.dp)); Text(tr("Face tracking", "Suivi du visage", "Seguimiento facial"), color = ComposeColor.White) } }
        // Live physics preview while the screen is in the foreground and any physics group is enabled.
        LaunchedEffect(
            rig.value.physics,
            tracking.value,
            faceMode.value,
            active.value
        ) {
            // A fresh simulator is created each time a key changes, so its state restarts with the
            // new physics groups or mode.
            val simulator = PuppetPhysics2D.Simulator()
            var last = 0L
            // The loop stops once the screen is below STARTED or no physics group is enabled. The
            // effect relaunches when active or the physics list changes.
            while (isActive && active.value && rig.value.physics.any { it.enabled }) {
                // The first tick uses dt 0, and later ticks are clamped to 0.1 s so a stalled
                // frame cannot produce a large simulation jump.
                withFrameNanos { timestamp -> val dt = if (last == 0L) 0f else ((timestamp - last) / 1_000_000_000f).coerceIn(0f, .1f); last = timestamp; physicsPreview.value = simulator.step(rig.value, dt) }
            }
        }
        // The frame callback stamps lastCamera for the loss check. The loss callback clears the
        // face data and stops recording only in face mode.
        if (tracking.value) PuppetCamera2D(lang, { rig.value = rig.value.copy(pose = it) }, { tracking.value = false; recording.value = false; face.value = null; camera.value = null }, faceMode.value, { bitmap, region -> camera.value = bitmap; face.value = region; lastCamera.longValue = SystemClock.elapsedRealtime() }, { face.value = null; camera.value = null; if (faceMode.value) recording.value = false })
        Text(tr("Silent video · up to 15 seconds", "Vidéo muette · 15 secondes maximum", "Vídeo sin audio · máximo 15 segundos"), color = ComposeColor.White)
        // This hint shows under the same condition that makes the recording loop drive the rig
        // from keyframes.
        if (!faceMode.value && !tracking.value && rig.value.animation.keys.isNotEmpty()) Text(tr("Recording uses your saved pose keyframes", "La vidéo suit tes poses clés", "La grabación usa tus poses clave"), color = ComposeColor.White)
        if (faceMode.value && face.value == null) Text(tr("Put your face in view to record", "Place ton visage face à la caméra", "Pon tu rostro frente a la cámara"), color = ComposeColor.White)
        // Draws the same 480×640 frame the recorder produces, scaled to fit, centred and clipped,
        // using the live physics preview instead of the recorder's own simulator.
        androidx.compose.foundation.Canvas(Modifier.fillMaxWidth().weight(1f).clipToBounds()) { val canvas = drawContext.canvas.nativeCanvas; val scale = minOf(size.width / 480f, size.height / 640f); val textures = art ?: return@Canvas; canvas.save(); canvas.translate((size.width - 480f * scale) / 2f, (size.height - 640f * scale) / 2f); canvas.scale(scale, scale); canvas.clipRect(0f, 0f, 480f, 640f); renderPuppetCaptureArt(canvas, 480, 640, textures, rig.value, camera.value, face.value, faceMode.value, physicsPreview.value); canvas.restore() }
        if (message.value.isNotBlank()) Text(message.value, color = ComposeColor.White)
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Recording can start only once the art is ready and not busy, and in face mode only with
        // tracking on and a face found. Stopping is always allowed. The stop label shows whole
        // seconds, for example 30 frames → 2 s. A successful import deletes the frame files and
        // empties the list; a failed one keeps them and shows a message.
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.Top) { Button({ recording.value = !recording.value }, enabled = art != null && !busy.value && (recording.value || !faceMode.value || tracking.value && face.value != null)) { Icon(if (recording.value) CyIcons.Close else Icons.Filled.PhotoCamera, null, Modifier.size(18.dp)); Spacer(Modifier.width(6.dp)); Text(if (recording.value) "${tr("Stop", "Arrêter", "Detener")} · ${frameCount.intValue / 12}s" else tr("Record", "Filmer", "Grabar")) }; if (!recording.value && captured.value.isNotEmpty()) TextButton({ if (captured.value.isNotEmpty() && !busy.value) { busy.value = true; scope.launch { try { if (!vm.importPuppetCapture(captured.value, 480, 640, 12, tr("Fox recording", "Vidéo renarde", "Vídeo zorra"), saved.value)) error("Could not save tween project"); captured.value.forEach(File::delete); captured.value = emptyList() } catch (error: Exception) { message.value = error.message ?: "Import failed" } finally { busy.value = false } } } }, enabled = !busy.value) { Icon(CyIcons.Motion, null, Modifier.size(18.dp)); Spacer(Modifier.width(6.dp)); Text(tr("Open in Tween", "Ouvrir dans Interpolation", "Abrir en Interpolación"), color = ComposeColor.White) }; if (!recording.value && saved.value != null) TextButton({ saved.value?.let { video -> scope.launch { shareVideo(vm, context, video, message) } } }, enabled = !busy.value) { Icon(Icons.Filled.Share, null, Modifier.size(18.dp)); Spacer(Modifier.width(6.dp)); Text(tr("Share video", "Partager la vidéo", "Compartir vídeo"), color = ComposeColor.White) } }
    }
}
