// Stand-in for the ML Kit face detector (com.google.mlkit:face-detection), which Maven Central does not serve.
// Written from the app's callers (PuppetCamera2D*): only the members they use. It detects no faces.
package com.google.mlkit.vision.face;

import android.graphics.PointF;

public class FaceLandmark {
    public static final int LEFT_EYE = 4;
    public static final int RIGHT_EYE = 10;

    private FaceLandmark() {}

    public PointF getPosition() { return new PointF(); }
}
