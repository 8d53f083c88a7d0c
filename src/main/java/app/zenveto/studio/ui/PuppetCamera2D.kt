/*
 * Turns a live CameraX stream into puppet poses: a Compose panel gets camera permission, binds a
 * preview and an image analyzer to the chosen lens, and feeds throttled frames to an ML Kit face
 * detector. For each result it picks the largest face, converts it with puppetFacePose, smooths
 * the pose and passes it to onPose. It can also pass a rotated, mirrored bitmap and a normalized
 * face box to onFrame. A watchdog effect and the Retry and Flip buttons reset the pose, and
 * changing the camera effect's keys rebinds the camera. Flags shared with the analyzer thread are
 * atomics, and Compose state is only written from main-executor callbacks.
 */
@file:OptIn(androidx.compose.foundation.layout.ExperimentalLayoutApi::class)
package app.zenveto.studio.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.PhotoCamera
import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import android.util.Size
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.zenveto.core.doc.PuppetMesh2D
import app.zenveto.core.doc.PuppetPose2D
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceContour
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.google.mlkit.vision.face.FaceLandmark
import kotlinx.coroutines.delay
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlin.math.hypot

/**
 * Maps a detected face to a pose. Yaw is divided by 30 degrees, and pitch and roll by 20. Missing
 * eye probabilities count as open (1) and a missing smile probability as 0. The raw values can
 * fall outside any range, for example a negative mouth opening when the lips are nearly closed,
 * before PuppetMesh2D.sanitize is applied.
 */
fun puppetFacePose(face: Face): PuppetPose2D {
    // Each value is the mean y of a lip contour, or null when that contour is absent or empty.
    val upper = face.avgY(FaceContour.UPPER_LIP_BOTTOM)
    val lower = face.avgY(FaceContour.LOWER_LIP_TOP)
    // Eye landmarks may be null. If either one is missing, the eye distance is approximated as 40%
    // of the face box width.
    val left = face.getLandmark(FaceLandmark.LEFT_EYE)?.position
    val right = face.getLandmark(FaceLandmark.RIGHT_EYE)?.position
    // Eye distance is the scale reference for the lip gap.
    val eyeDistance =
        if (left != null && right != null) hypot(left.x - right.x, left.y - right.y)
        else face.boundingBox.width() * 0.4f
    // Lip gap measured in eye distances, with a 0.02 dead zone, scaled so a gap of 0.27 eye
    // distances gives 1. Example: eyes 100 px apart and a 15 px gap give (0.15 − 0.02) / 0.25 =
    // 0.52. A missing contour or an eye distance of 1 px or less gives 0, which avoids dividing by
    // a near-zero length.
    val opening =
        if (upper == null || lower == null || eyeDistance <= 1f) 0f
        else (abs(lower - upper) / eyeDistance - 0.02f) / 0.25f
    return PuppetMesh2D.sanitize(
        PuppetPose2D(
            headX = face.headEulerAngleY / 30f,
            headY = face.headEulerAngleX / 20f,
            headZ = face.headEulerAngleZ / 20f,
            leftEye = face.leftEyeOpenProbability ?: 1f,
            rightEye = face.rightEyeOpenProbability ?: 1f,
            mouthOpen = opening, smile = face.smilingProbability ?: 0f
        )
    )
}

/**
 * Averages the y of a contour's points. Returns null for a missing or empty contour so the caller
 * treats the mouth as closed.
 */
private fun Face.avgY(type: Int): Float? = getContour(type)?.points
    ?.takeIf { it.isNotEmpty() }
    ?.map { it.y }
    ?.average()
    ?.toFloat()

/**
 * Chooses the lens: true for front, false for back, null when neither exists. The requested lens
 * wins if present, otherwise any available lens is used, front first. Example: requestFront =
 * false with only a front camera gives true.
 */
fun puppetCameraFacing(requestFront: Boolean, frontAvailable: Boolean, backAvailable: Boolean): Boolean? =
    when {
        requestFront && frontAvailable -> true
        !requestFront && backAvailable -> false
        frontAvailable -> true
        backAvailable -> false
        else -> null
    }

/**
 * Camera panel that streams poses to onPose and calls onLost whenever tracking drops. When
 * captureFrames is set, each analysed frame becomes a bitmap owned by onFrame, and the default
 * onFrame just recycles it. stop is called by the Close buttons.
 */
@Composable
fun PuppetCamera2D(
    lang: String, onPose: (PuppetPose2D) -> Unit, stop: () -> Unit,
    captureFrames: Boolean = false,
    onFrame: (Bitmap, RectF?) -> Unit = { frame, _ -> frame.recycle() },
    onLost: () -> Unit = {}
) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // Permission is read once here and again on every ON_START, so a grant made in system settings
    // takes effect when the user returns.
    var allowed by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    // Holds the latest user-facing message, overwritten by permission, watchdog, binding and
    // detector callbacks.
    var status by remember {
        mutableStateOf(
            starText(
                lang, "Camera starts only with permission",
                "Autorise la caméra pour démarrer",
                "Permite la cámara para empezar"
            )
        )
    }
    // Granting flips allowed, which shows the preview and starts the camera effect. Denying only
    // updates the status text.
    val permission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        allowed = granted
        if (!granted) {
            status = starText(
                lang, "Camera permission denied", "Caméra non autorisée", "Cámara no autorizada"
            )
        }
    }
    // Remembered so the same PreviewView survives recomposition and every rebinding of the camera.
    val preview = remember {
        PreviewView(context).apply {
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        }
    }
    // Key of both the watchdog and the camera effect, so incrementing it restarts both.
    var retry by remember { mutableIntStateOf(0) }
    // requestFront is the user's choice and survives configuration changes. activeFront is the
    // lens actually bound: null until binding succeeds and reset to null when binding fails.
    var requestFront by rememberSaveable { mutableStateOf(true) }
    var activeFront by remember { mutableStateOf<Boolean?>(null) }
    // hasFront, hasBack and lensReady are filled once the camera provider is ready. They gate the
    // Flip button and the single-camera note.
    var hasFront by remember { mutableStateOf(false) }
    var hasBack by remember { mutableStateOf(false) }
    var lensReady by remember { mutableStateOf(false) }
    // Time of the last detector success or failure, which the watchdog compares against.
    var lastResult by remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // These wrappers let the long-lived effects and analyzer callbacks call the newest lambdas
    // without restarting the camera.
    val currentLost by rememberUpdatedState(onLost)
    val currentFrame by rememberUpdatedState(onFrame)
    val currentPose by rememberUpdatedState(onPose)
    // Re-checks permission on each ON_START. The observer is removed when the owner changes or the
    // panel leaves composition.
    DisposableEffect(owner) {
        val check = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) {
                allowed = ContextCompat.checkSelfPermission(
                    context, Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED
            }
        }
        owner.lifecycle.addObserver(check)
        onDispose { owner.lifecycle.removeObserver(check) }
    }
    // Watchdog: reports a stall when no detector result arrived for five seconds.
    LaunchedEffect(allowed, retry) {
        // Resetting the timestamp on each restart keeps a new binding from being reported as
        // stalled straight away.
        lastResult = SystemClock.elapsedRealtime()
        if (!allowed) return@LaunchedEffect
        // Polls once per second. With the last result at 0 s, the check at 5 s is not past 5000 ms
        // and the check at 6 s fires. The report then repeats every second until a result arrives.
        while (allowed) {
            delay(1_000)
            if (SystemClock.elapsedRealtime() - lastResult > 5_000) {
                currentLost(); currentPose(PuppetPose2D())
                status = starText(
                    lang, "No camera frames — tap Retry",
                    "Caméra bloquée — touche Réessayer",
                    "Cámara detenida — pulsa Reintentar"
                )
            }
        }
    }
    Column(Modifier.fillMaxWidth()) {
        // Without permission, the panel offers a permission request, the app's settings page and
        // Close instead of camera controls.
        if (!allowed) {
            Column {
                TextButton({ permission.launch(Manifest.permission.CAMERA) }) {
                    Icon(Icons.Filled.PhotoCamera, null, Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    Text(starText(lang, "Allow camera", "Autoriser la caméra", "Permitir cámara"))
                }
                TextButton({
                    // FLAG_ACTIVITY_NEW_TASK lets the settings screen start even when the context
                    // is not an Activity.
                    context.startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:${context.packageName}")
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }) {
                    Icon(CyIcons.AllTools, null, Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    Text(
                        starText(
                            lang, "App permission settings", "Autorisations de l'application",
                            "Permisos de la aplicación"
                        )
                    )
                }
                TextButton(stop) {
                    Icon(CyIcons.Close, null, Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    Text(starText(lang, "Close camera", "Fermer la caméra", "Cerrar cámara"))
                }
            }
        } else {
            FlowRow(
                Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Enabled only when both lenses are known to exist. Flipping is based on the lens
                // actually bound, or on the request if none is bound. Since requestFront is a key
                // of the camera effect, changing it unbinds the camera and binds it again.
                TextButton(
                    enabled = lensReady && hasFront && hasBack,
                    onClick = {
                        currentLost(); currentPose(PuppetPose2D())
                        status = starText(
                            lang, "Switching camera…", "Changement de caméra…",
                            "Cambiando cámara…"
                        )
                        requestFront = !(activeFront ?: requestFront)
                    }
                ) {
                    Icon(Icons.Filled.Cameraswitch, null, Modifier.size(20.dp))
                    Spacer(Modifier.width(6.dp))
                    Text(starText(lang, "Flip camera", "Changer de caméra", "Cambiar cámara"))
                }
                // Retry clears the pose and bumps the retry counter, which restarts the watchdog
                // and the camera binding.
                TextButton(onClick = { currentLost(); currentPose(PuppetPose2D()); retry++ }) {
                    Icon(CyIcons.Redo, null, Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    Text(starText(lang, "Retry", "Réessayer", "Reintentar"))
                }
                TextButton(stop) {
                    Icon(CyIcons.Close, null, Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    Text(starText(lang, "Close camera", "Fermer la caméra", "Cerrar cámara"))
                }
            }
        }
        Row(Modifier.fillMaxWidth()) {
            // The preview is only placed in the layout while permission is held.
            if (allowed) AndroidView({ preview }, Modifier.size(96.dp, 72.dp))
            Column(Modifier.weight(1f).padding(start = 8.dp)) {
                Text(
                    when {
                        !allowed -> starText(
                            lang, "Camera permission required",
                            "Autorisation caméra requise",
                            "Se necesita permiso de cámara"
                        )
                        // activeFront stays null while the provider is loading or after a binding
                        // error, so the label shows "Starting".
                        activeFront == null -> starText(
                            lang, "Starting camera…", "Démarrage de la caméra…",
                            "Iniciando cámara…"
                        )
                        activeFront == true -> starText(
                            lang, "Front camera", "Caméra avant", "Cámara frontal"
                        )
                        else -> starText(
                            lang, "Rear camera", "Caméra arrière", "Cámara trasera"
                        )
                    },
                    color = MaterialTheme.colorScheme.onSurface
                )
                Text(status, color = MaterialTheme.colorScheme.onSurface)
                // Shown only when exactly one lens exists, which is also why Flip stays disabled.
                if (lensReady && hasFront != hasBack) {
                    Text(
                        starText(
                            lang, "Only one camera is available",
                            "Une seule caméra est disponible",
                            "Solo hay una cámara disponible"
                        ),
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
    }
    // Any change of owner, preview, captureFrames, retry or requestFront disposes this binding and
    // builds a fresh executor, detector and set of use cases.
    if (allowed) DisposableEffect(owner, preview, captureFrames, retry, requestFront) {
        val main = ContextCompat.getMainExecutor(context)
        // A single thread keeps analyzer calls serial.
        val cameraExecutor = Executors.newSingleThreadExecutor()
        // Set to false on dispose. Every callback checks it so late results from an old binding
        // never touch state.
        val active = AtomicBoolean(true)
        // processing allows at most one frame in the detector at a time. lastFrame holds the start
        // time of the last accepted frame for the throttle.
        val processing = AtomicBoolean(false)
        val lastFrame = AtomicLong(0)
        // Classification supplies eye and smile probabilities, contours supply the lips and
        // landmarks supply the eyes, all of which puppetFacePose reads.
        val detector = FaceDetection.getClient(
            FaceDetectorOptions.Builder()
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                .setContourMode(FaceDetectorOptions.CONTOUR_MODE_ALL)
                .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                .build()
        )
        val providerFuture = ProcessCameraProvider.getInstance(context)
        var cameraProvider: ProcessCameraProvider? = null
        val boundPreview = Preview.Builder().build()
        // Keep-only-latest drops older frames instead of queueing them while the detector is busy.
        val analysis = ImageAnalysis.Builder()
            .setTargetResolution(Size(640, 480))
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
        // Smoothed pose for this binding. blend moves 30% of the way toward each new value, so a
        // step from 0 to 1 reads 0.3, 0.51, 0.657 over three frames.
        var smooth = PuppetPose2D()
        fun blend(current: Float, target: Float) = current + (target - current) * 0.3f
        // Runs on the main executor. It returns early if the effect was disposed before the
        // provider became ready.
        providerFuture.addListener({
            if (!active.get()) return@addListener
            try {
                val provider = providerFuture.get().also { cameraProvider = it }
                val front = provider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA)
                val back = provider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)
                hasFront = front; hasBack = back; lensReady = true
                // A device with no camera throws here, and the outer catch turns the message into
                // the status.
                val useFront = puppetCameraFacing(requestFront, front, back)
                    ?: throw IllegalStateException(
                        starText(
                            lang, "No camera is available", "Aucune caméra disponible",
                            "No hay cámara disponible"
                        ).toString()
                    )
                val selector = if (useFront) CameraSelector.DEFAULT_FRONT_CAMERA
                    else CameraSelector.DEFAULT_BACK_CAMERA
                boundPreview.setSurfaceProvider(preview.surfaceProvider)
                analysis.setAnalyzer(cameraExecutor) { frame ->
                    val now = SystemClock.elapsedRealtime()
                    // frame.image can be null, and such frames are skipped below.
                    val mediaImage = frame.image
                    // Throttle to about 15 analyses per second, one at a time.
                    if (
                        !active.get() || mediaImage == null ||
                        now - lastFrame.get() < 66 ||
                        !processing.compareAndSet(false, true)
                    ) {
                        // Every skipped frame must be closed, or CameraX stops delivering new
                        // ones.
                        frame.close(); return@setAnalyzer
                    }
                    try {
                        lastFrame.set(now)
                        // The bitmap is built on the analyzer thread before detection starts.
                        val videoFrame = if (captureFrames) puppetCameraBitmap(frame, useFront) else null
                        // Passing the rotation makes the detector report the face in upright
                        // coordinates.
                        val image = InputImage.fromMediaImage(mediaImage, frame.imageInfo.rotationDegrees)
                        // Records whether onFrame took the bitmap. If it did not, the complete
                        // listener recycles it.
                        var frameUsed = false
                        detector.process(image)
                            .addOnSuccessListener(main) { faces ->
                                if (!active.get()) return@addOnSuccessListener
                                // Every success refreshes the watchdog, even when no face is
                                // found.
                                lastResult = SystemClock.elapsedRealtime()
                                // With several faces, the one with the largest bounding-box area
                                // drives the puppet.
                                val face = faces.maxByOrNull {
                                    it.boundingBox.width() * it.boundingBox.height()
                                }
                                videoFrame?.let {
                                    val rotation = frame.imageInfo.rotationDegrees
                                    // The bounding box is in rotated coordinates, so width and
                                    // height swap at 90 or 270 degrees. A 640×480 frame rotated
                                    // 270 degrees gives 480 wide and 640 high.
                                    val width = (if (rotation == 90 || rotation == 270) frame.height else frame.width).toFloat()
                                    val height = (if (rotation == 90 || rotation == 270) frame.width else frame.height).toFloat()
                                    val rect = face?.boundingBox
                                    // Face box in 0..1 coordinates, mirrored for the front camera.
                                    val box = rect?.let {
                                        // Example: front camera, width 480, box left 120 and right
                                        // 360 gives left = 1 − 0.75 = 0.25 and right = 1 − 0.25 =
                                        // 0.75.
                                        RectF(
                                            if (useFront) 1f - it.right / width else it.left / width,
                                            it.top / height,
                                            if (useFront) 1f - it.left / width else it.right / width,
                                            it.bottom / height
                                        )
                                    }
                                    // Ownership of the bitmap passes to onFrame even when no face
                                    // was found and the box is null.
                                    currentFrame(it, box)
                                    frameUsed = true
                                }
                                // When no face is found, smoothing is reset to neutral so the next
                                // face starts from rest rather than from a stale pose.
                                if (face == null) {
                                    currentLost()
                                    status = starText(
                                        lang, "No face detected", "Aucun visage détecté",
                                        "No se detecta rostro"
                                    )
                                    smooth = PuppetPose2D()
                                    currentPose(smooth)
                                    return@addOnSuccessListener
                                }
                                val raw = puppetFacePose(face)
                                // Each channel is blended separately, in the constructor's
                                // argument order.
                                smooth = PuppetPose2D(
                                    blend(smooth.headX, raw.headX), blend(smooth.headY, raw.headY),
                                    blend(smooth.headZ, raw.headZ), blend(smooth.leftEye, raw.leftEye),
                                    blend(smooth.rightEye, raw.rightEye),
                                    blend(smooth.mouthOpen, raw.mouthOpen),
                                    blend(smooth.smile, raw.smile)
                                )
                                currentPose(smooth)
                                status = starText(
                                    lang, "Tracking locally", "Suivi local", "Seguimiento local"
                                )
                            }
                            .addOnFailureListener(main) { error ->
                                if (active.get()) {
                                    // A failure also refreshes the watchdog, so detector errors
                                    // show their own message rather than a stall.
                                    lastResult = SystemClock.elapsedRealtime()
                                    currentLost(); currentPose(PuppetPose2D())
                                    status = error.message ?: "Face tracking failed"
                                }
                            }
                            .addOnCompleteListener {
                                // Runs after success or failure. The frame is closed only here
                                // because the detector reads the media image until it finishes,
                                // and processing is released last.
                                if (!frameUsed) videoFrame?.let { if (!it.isRecycled) it.recycle() }
                                frame.close()
                                processing.set(false)
                            }
                    } catch (error: Exception) {
                        // Covers failures before the detector task exists, such as bitmap
                        // conversion. The frame is released at once and the error is reported on
                        // the main thread.
                        frame.close(); processing.set(false)
                        main.execute {
                            if (active.get()) {
                                currentLost(); status = error.message ?: "Camera error"
                            }
                        }
                    }
                }
                // activeFront and the status change only after binding succeeds.
                provider.bindToLifecycle(owner, selector, boundPreview, analysis)
                activeFront = useFront
                status = if (useFront) {
                    starText(
                        lang, "Front camera — looking for face",
                        "Caméra avant — recherche du visage",
                        "Cámara frontal — buscando rostro"
                    )
                } else {
                    starText(
                        lang, "Rear/emulated camera — no front camera available",
                        "Caméra arrière/émulée — caméra avant indisponible",
                        "Cámara trasera/emulada — sin cámara frontal"
                    )
                }
            } catch (error: Exception) {
                // Any setup failure clears the bound lens and resets the pose, so the label falls
                // back to "Starting" and the status shows the error.
                activeFront = null; currentLost(); currentPose(PuppetPose2D())
                status = error.message ?: "Camera unavailable"
            }
        }, main)
        // Marking the binding inactive first makes in-flight callbacks ignore their results. Only
        // this effect's use cases are unbound. If the provider never arrived, cameraProvider is
        // null and there is nothing to unbind.
        onDispose {
            active.set(false)
            analysis.clearAnalyzer()
            cameraProvider?.unbind(analysis, boundPreview)
            detector.close()
            cameraExecutor.shutdown()
        }
    }
}

/**
 * Produces an upright bitmap: rotated by the frame's rotation, then mirrored horizontally for the
 * front camera to match the mirrored face box. The caller owns the result.
 */
private fun puppetCameraBitmap(frame: ImageProxy, front: Boolean): Bitmap {
    val width = frame.width
    val height = frame.height
    val source = frame.toBitmap()
    val matrix = Matrix().apply {
        postRotate(frame.imageInfo.rotationDegrees.toFloat())
        if (front) postScale(-1f, 1f)
    }
    // createBitmap can return the source itself when nothing changes, so the source is recycled
    // only when a new bitmap was made.
    return Bitmap.createBitmap(source, 0, 0, width, height, matrix, true).also {
        if (it !== source) source.recycle()
    }
}
