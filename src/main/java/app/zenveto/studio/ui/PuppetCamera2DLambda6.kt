/*
 * Adapts face-detection inputs to CameraX's ImageAnalysis.Analyzer, whose analyze is called once
 * per frame with an ImageProxy. analyze adds no logic of its own: it hands the fourteen captured
 * values plus the frame to puppetCamera2DAnalyze6.
 */
package app.zenveto.studio.ui

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.google.mlkit.vision.face.FaceDetector
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref

// Forwards each camera frame to the face-detection handler.
class PuppetCamera2DLambda6(
    frameCounter: AtomicLong,
    active: AtomicBoolean,
    busy: AtomicBoolean,
    Mirrored: Boolean,
    Flipped: Boolean,
    detector: FaceDetector,
    analysisExecutor: Executor,
    label: String,
    bitmapRef: Ref.ObjectRef<*>,
    lastFrameTime: MutableLongState,
    frameRate: State<*>,
    fps: State<*>,
    faces: MutableState<*>,
    showFaces: State<*>
) : ImageAnalysis.Analyzer {
    val frameCounter: AtomicLong = frameCounter
    val active: AtomicBoolean = active
    /**
     * Atomic types let the analysis thread and other threads read and update these counters and
     * flags without extra locking.
     */
    val busy: AtomicBoolean = busy
    val Mirrored: Boolean = Mirrored
    val Flipped: Boolean = Flipped
    val detector: FaceDetector = detector
    val analysisExecutor: Executor = analysisExecutor
    val label: String = label
    val bitmapRef: Ref.ObjectRef<*> = bitmapRef
    val lastFrameTime: MutableLongState = lastFrameTime
    val frameRate: State<*> = frameRate
    val fps: State<*> = fps
    val faces: MutableState<*> = faces
    val showFaces: State<*> = showFaces

    /**
     * The proxy is not closed here. CameraX delivers no further frames to an analyzer until each
     * image is closed, so that duty falls to puppetCamera2DAnalyze6 or to a callback that receives
     * the proxy, such as PuppetCamera2DLambda7, which keeps one.
     */
    override fun analyze(proxy: ImageProxy) {
        puppetCamera2DAnalyze6(
            frameCounter,
            active,
            busy,
            Mirrored,
            Flipped,
            detector,
            analysisExecutor,
            label,
            bitmapRef,
            lastFrameTime,
            frameRate,
            fps,
            faces,
            showFaces,
            proxy
        )
    }
}
