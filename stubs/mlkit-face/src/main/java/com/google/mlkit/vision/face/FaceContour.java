// Stand-in for the ML Kit face detector (com.google.mlkit:face-detection), which Maven Central does not serve.
// Written from the app's callers (PuppetCamera2D*): only the members they use. It detects no faces.
package com.google.mlkit.vision.face;

import android.graphics.PointF;
import java.util.Collections;
import java.util.List;

public class FaceContour {
    public static final int UPPER_LIP_BOTTOM = 8;
    public static final int LOWER_LIP_TOP = 9;

    private FaceContour() {}

    public List<PointF> getPoints() { return Collections.emptyList(); }
}
