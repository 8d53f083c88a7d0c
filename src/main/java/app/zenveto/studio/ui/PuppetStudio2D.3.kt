/*
 * Pose edits for the 2D puppet studio, each done as one step: read the current rig through readRig
 * at call time, copy its pose with one or two fields replaced, and pass the whole new rig to
 * editor.change. The setters and resets never modify the rig in place. Every edit goes through the
 * same copy path, so the other pose fields and the rest of the rig carry over unchanged.
 */
package app.zenveto.studio.ui

import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.dp
import app.zenveto.core.doc.PuppetMesh2D
import app.zenveto.core.doc.PuppetPose2D
import app.zenveto.core.doc.PuppetRig2D
import app.zenveto.core.doc.PuppetRigEvaluator2D
import kotlin.math.min

/**
 * Replaces the whole pose with a default-constructed PuppetPose2D, so position, look, scale, angle
 * and opacity all go back to that constructor's defaults at once.
 */
private fun resetRigPose(editor: PuppetRuntime, rigDelegate: MutableState<PuppetRig2D>) {
    editor.change(
        readRig(rigDelegate).copy(
            pose = PuppetPose2D(),
        ),
    )
}

/**
 * Clears both look axes in one change, so no intermediate state has only one axis reset.
 */
private fun resetLook(editor: PuppetRuntime, rigDelegate: MutableState<PuppetRig2D>) {
    editor.change(
        readRig(rigDelegate).copy(
            pose = readRig(rigDelegate).pose.copy(lookX = 0f, lookY = 0f),
        ),
    )
}

/**
 * Sets scale to 1f and leaves every other pose field as read.
 */
private fun resetScale(editor: PuppetRuntime, rigDelegate: MutableState<PuppetRig2D>) {
    editor.change(
        readRig(rigDelegate).copy(
            pose = readRig(rigDelegate).pose.copy(scale = 1f),
        ),
    )
}

/**
 * Sets opacity to 1f without touching position, look or scale.
 */
private fun resetOpacity(editor: PuppetRuntime, rigDelegate: MutableState<PuppetRig2D>) {
    editor.change(
        readRig(rigDelegate).copy(
            pose = readRig(rigDelegate).pose.copy(opacity = 1f),
        ),
    )
}

/**
 * Stores value as given, with no clamping in this function.
 */
private fun setPosX(editor: PuppetRuntime, rigDelegate: MutableState<PuppetRig2D>, value: Float) {
    editor.change(
        readRig(rigDelegate).copy(
            pose = readRig(rigDelegate).pose.copy(posXNorm = value),
        ),
    )
}

/**
 * Stores any value as scale, including zero or negative, with no check here.
 */
private fun setScale(editor: PuppetRuntime, rigDelegate: MutableState<PuppetRig2D>, value: Float) {
    editor.change(
        readRig(rigDelegate).copy(
            pose = readRig(rigDelegate).pose.copy(scale = value),
        ),
    )
}

/**
 * Changes only lookX, so lookY keeps its current value.
 */
private fun setLookX(editor: PuppetRuntime, rigDelegate: MutableState<PuppetRig2D>, value: Float) {
    editor.change(
        readRig(rigDelegate).copy(
            pose = readRig(rigDelegate).pose.copy(lookX = value),
        ),
    )
}

/**
 * Stores value unchanged; no range check happens here.
 */
private fun setPosY(editor: PuppetRuntime, rigDelegate: MutableState<PuppetRig2D>, value: Float) {
    editor.change(
        readRig(rigDelegate).copy(
            pose = readRig(rigDelegate).pose.copy(posYNorm = value),
        ),
    )
}

/**
 * Stores value in degrees without wrapping; 370f is kept as 370f.
 */
private fun setAngle(editor: PuppetRuntime, rigDelegate: MutableState<PuppetRig2D>, value: Float) {
    editor.change(
        readRig(rigDelegate).copy(
            pose = readRig(rigDelegate).pose.copy(angleDegrees = value),
        ),
    )
}

/**
 * Changes only lookY, so lookX keeps its current value.
 */
private fun setLookY(editor: PuppetRuntime, rigDelegate: MutableState<PuppetRig2D>, value: Float) {
    editor.change(
        readRig(rigDelegate).copy(
            pose = readRig(rigDelegate).pose.copy(lookY = value),
        ),
    )
}

/**
 * Stores value unchanged, so 1.5f or -0.2f stays as given.
 */
private fun setOpacity(editor: PuppetRuntime, rigDelegate: MutableState<PuppetRig2D>, value: Float) {
    editor.change(
        readRig(rigDelegate).copy(
            pose = readRig(rigDelegate).pose.copy(opacity = value),
        ),
    )
}
