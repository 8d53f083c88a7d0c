// Stand-in for the ML Kit face detector (com.google.mlkit:face-detection), which Maven Central does not serve.
// Written from the app's callers (PuppetCamera2D*): only the members they use. It detects no faces.
package com.google.mlkit.vision.face;

import android.graphics.Rect;
import androidx.annotation.Nullable;

public class Face {
    private Face() {}

    public Rect getBoundingBox() { return new Rect(); }
    public float getHeadEulerAngleX() { return 0f; }
    public float getHeadEulerAngleY() { return 0f; }
    public float getHeadEulerAngleZ() { return 0f; }
    @Nullable public Float getLeftEyeOpenProbability() { return null; }
    @Nullable public Float getRightEyeOpenProbability() { return null; }
    @Nullable public Float getSmilingProbability() { return null; }
    @Nullable public FaceLandmark getLandmark(int type) { return null; }
    @Nullable public FaceContour getContour(int type) { return null; }
}
