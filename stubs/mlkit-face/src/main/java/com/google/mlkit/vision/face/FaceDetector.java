// Stand-in for the ML Kit face detector (com.google.mlkit:face-detection), which Maven Central does not serve.
// Written from the app's callers (PuppetCamera2D*): only the members they use. It detects no faces.
package com.google.mlkit.vision.face;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import java.io.Closeable;
import java.util.Collections;
import java.util.List;

public class FaceDetector implements Closeable {
    FaceDetector(FaceDetectorOptions options) {}

    /** Always completes with an empty list: the stand-in finds no face. */
    public Task<List<Face>> process(InputImage image) {
        return Tasks.forResult(Collections.<Face>emptyList());
    }

    @Override
    public void close() {}
}
