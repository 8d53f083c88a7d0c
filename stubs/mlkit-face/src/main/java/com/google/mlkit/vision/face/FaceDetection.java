// Stand-in for the ML Kit face detector (com.google.mlkit:face-detection), which Maven Central does not serve.
// Written from the app's callers (PuppetCamera2D*): only the members they use. It detects no faces.
package com.google.mlkit.vision.face;

public final class FaceDetection {
    private FaceDetection() {}

    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector(options);
    }
}
