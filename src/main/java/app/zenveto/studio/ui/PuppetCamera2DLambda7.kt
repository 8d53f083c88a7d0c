/*
 * Keeps one frame's bitmap and ImageProxy together with the shared UI state. When the face list
 * for that frame is ready, puppetCamera2DInvoke7 receives it alongside everything needed to update
 * the display. Holding the proxy here keeps that frame referenced until invoke runs.
 */
package app.zenveto.studio.ui

import android.graphics.Bitmap
import androidx.camera.core.ImageProxy
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.google.mlkit.vision.face.Face
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

// Receives the faces detected in a frame and hands them to the result handler.
class PuppetCamera2DLambda7(
    active: AtomicBoolean,
    bitmap: Bitmap,
    proxy: ImageProxy,
    done: Ref.BooleanRef,
    label: String,
    bitmapRef: Ref.ObjectRef<*>,
    lastFrameTime: MutableLongState,
    mirrored: Boolean,
    frameRate: State<*>,
    fps: State<*>,
    faces: MutableState<*>,
    showFaces: State<*>
) : Function1<List<Face>, Unit> {
    val active: AtomicBoolean = active
    val bitmap: Bitmap = bitmap
    val proxy: ImageProxy = proxy
    /**
     * A mutable boolean holder, so a value set during invoke is seen by any other code holding the
     * same instance. The plain mirrored flag, by contrast, is fixed at construction.
     */
    val done: Ref.BooleanRef = done
    val label: String = label
    val bitmapRef: Ref.ObjectRef<*> = bitmapRef
    val lastFrameTime: MutableLongState = lastFrameTime
    val mirrored: Boolean = mirrored
    val frameRate: State<*> = frameRate
    val fps: State<*> = fps
    val faces: MutableState<*> = faces
    val showFaces: State<*> = showFaces

    override fun invoke(detectedFaces: List<Face>) {
        puppetCamera2DInvoke7(
            active,
            bitmap,
            proxy,
            done,
            label,
            bitmapRef,
            lastFrameTime,
            mirrored,
            frameRate,
            fps,
            faces,
            showFaces,
            detectedFaces
        )
    }
}
