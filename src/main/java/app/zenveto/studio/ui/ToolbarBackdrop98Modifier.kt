/*
 * Adds a Compose modifier that paints the editor's live document behind a composable through
 * ToolbarBackdrop98, then optionally overlays a tint. The JvmName gives JVM callers the class
 * ToolbarBackdrop98Kt.
 */
@file:JvmName("ToolbarBackdrop98Kt")

package app.zenveto.studio.ui

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb

import app.zenveto.core.geom.Vec2

fun Modifier.toolbarBackdrop98(
    vm: EditorViewModel, offset: Vec2, work: Color, tint: Color? = null,
    bottomInset: WindowInsets? = null,
): Modifier = drawBehind {
    // Extend the drawn area down by the bottom inset, if one is given.
    val h = size.height + (bottomInset?.getBottom(this) ?: 0)
    // The checker cell of 12 is multiplied by density, turning it into pixels.
    ToolbarBackdrop98.draw(drawContext.canvas.nativeCanvas, vm.doc, vm.scene(), vm.viewport.matrix(), offset,
        size.width, h, work.toArgb(), vm.transparencyDark98, 12.0 * density)
    // The tint covers the same extended height as the backdrop.
    tint?.let { drawRect(it, size = Size(size.width, h)) }
}
