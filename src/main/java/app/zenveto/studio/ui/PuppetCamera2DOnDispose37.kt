/*
 * Tears down the camera pipeline when its Compose effect is disposed. The shared active flag turns
 * false first, before the analyzer, camera binding, detector and executor are released.
 */
package app.zenveto.studio.ui

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import com.google.mlkit.vision.face.FaceDetector
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

class PuppetCamera2DOnDispose37(
    active: AtomicBoolean,
    analysis: ImageAnalysis,
    provider: Ref.ObjectRef<*>,
    cameraPreview: Preview,
    detector: FaceDetector,
    executor: ExecutorService
) : DisposableEffectResult {
    internal val active: AtomicBoolean = active
    internal val analysis: ImageAnalysis = analysis
    internal val provider: Ref.ObjectRef<*> = provider
    internal val cameraPreview: Preview = cameraPreview
    internal val detector: FaceDetector = detector
    internal val executor: ExecutorService = executor

    override fun dispose() {
        active.set(false)
        analysis.clearAnalyzer()
        (provider.element as ProcessCameraProvider?)?.unbind(cameraPreview, analysis)
        detector.close()
        // shutdown refuses new tasks but lets queued ones finish, and it does not wait for them.
        executor.shutdown()
    }
}
