/*
 * Packages the camera start-up inputs into a Runnable, so they can be handed to an executor or
 * callback that calls run with no arguments. Every input is captured at construction and passed,
 * in the same order, to puppetCamera2DRun0 on each run. The atomic flags, the Ref holders and the
 * Compose state objects are shared by reference, so a write made to them during run is seen by
 * every other holder of the same objects, on whatever thread it runs.
 */
package app.zenveto.studio.ui

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.view.PreviewView
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.face.FaceDetector
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref

class PuppetCamera2DLambda0(
    active: AtomicBoolean,
    provider: Ref.ObjectRef<*>,
    cameraFuture: ListenableFuture<*>,
    label: String,
    preview: Preview,
    previewView: PreviewView,
    analysis: ImageAnalysis,
    cameraExecutor: ExecutorService,
    lifecycleOwner: LifecycleOwner,
    imageSize: MutableState<*>,
    rotation: MutableState<*>,
    faces: MutableState<*>,
    errorMessage: MutableState<*>,
    frameCount: AtomicLong,
    busy: AtomicBoolean,
    mirrored: Boolean,
    detector: FaceDetector,
    analysisExecutor: Executor,
    bitmapRef: Ref.ObjectRef<*>,
    lastFrameTime: MutableLongState,
    frameRate: State<*>,
    fps: State<*>,
    showFaces: MutableState<*>,
    showBoxes: State<*>,
    trackingEnabled: MutableState<*>
) : Runnable {
    val active = active
    /**
     * This is a mutable holder rather than the provider itself, so a value later stored in element
     * is visible to anyone who kept the same holder. PuppetCamera2DOnDispose37, for example, reads
     * element as a ProcessCameraProvider.
     */
    val provider = provider
    val cameraFuture = cameraFuture
    val label = label
    val preview = preview
    val previewView = previewView
    val analysis = analysis
    val cameraExecutor = cameraExecutor
    val lifecycleOwner = lifecycleOwner
    val imageSize = imageSize
    val rotation = rotation
    val faces = faces
    val errorMessage = errorMessage
    val frameCount = frameCount
    val busy = busy
    /**
     * mirrored is a plain Boolean fixed at construction, so a later change in the caller never
     * reaches run. The state objects around it are read live instead.
     */
    val mirrored = mirrored
    val detector = detector
    val analysisExecutor = analysisExecutor
    val bitmapRef = bitmapRef
    val lastFrameTime = lastFrameTime
    val frameRate = frameRate
    val fps = fps
    val showFaces = showFaces
    val showBoxes = showBoxes
    val trackingEnabled = trackingEnabled

    override fun run() {
        puppetCamera2DRun0(active,
            provider,
            cameraFuture,
            label,
            preview,
            previewView,
            analysis,
            cameraExecutor,
            lifecycleOwner,
            imageSize,
            rotation,
            faces,
            errorMessage,
            frameCount,
            busy,
            mirrored,
            detector,
            analysisExecutor,
            bitmapRef,
            lastFrameTime,
            frameRate,
            fps,
            showFaces,
            showBoxes,
            trackingEnabled)
    }
}
