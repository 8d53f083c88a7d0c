// Stand-in for the ML Kit face detector (com.google.mlkit:face-detection), which Maven Central does not serve.
// Written from the app's callers (PuppetCamera2D*): only the members they use. It detects no faces.
package com.google.mlkit.vision.face;

public class FaceDetectorOptions {
    public static final int PERFORMANCE_MODE_FAST = 1;
    public static final int CLASSIFICATION_MODE_ALL = 2;
    public static final int CONTOUR_MODE_ALL = 2;
    public static final int LANDMARK_MODE_ALL = 2;

    private FaceDetectorOptions() {}

    public static class Builder {
        public Builder setPerformanceMode(int mode) { return this; }
        public Builder setClassificationMode(int mode) { return this; }
        public Builder setContourMode(int mode) { return this; }
        public Builder setLandmarkMode(int mode) { return this; }
        public FaceDetectorOptions build() { return new FaceDetectorOptions(); }
    }
}
