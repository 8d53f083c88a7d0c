/*
 * Draws a row of editor toolbar buttons whose enabled and highlighted states are derived from the
 * EditorViewModel, with each tap calling one view-model action. StripContent reads the model,
 * async task, panel, resource and history state on each composition. From that state it computes
 * flags and passes them to StripButton. StripButton turns those flags into a label tint, an
 * animated fill, a bezel colour and a label weight, and each of the four follows its own order of
 * precedence.
 */
package app.zenveto.studio.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zenveto.studio.R

// The options strip of another version of the app (3D model rebuild, materials, sky): it stands
// beside the editor's StripContent and StripButton in Strip.kt under the same names and is not built.
@Composable
private fun RowScope.StripContent(vm: EditorViewModel, compact: Boolean) {
    // True only once a model is loaded; the rebuild, zoom and export buttons are gated on it.
    val has = vm.model != null
    val exporting = vm.asyncTask == AsyncTaskState.EXPORT_WORKING
    // Covers both background rebuild stages and the open rebuild panel, so opening the panel alone
    // disables the rebuild button and shows the extra status button below.
    val rebuilding = vm.asyncTask == AsyncTaskState.CHAPTER_REBUILD_WORKING ||
        vm.asyncTask == AsyncTaskState.CHAPTER_REBUILD_COMMITTING ||
        vm.activePanel == EditPanel.CHAPTER_REBUILD

    // context params
    StripButton(CyIcons.sliders, stringResource(R.string.btn_param), vm.resource != EditResource.NONE,
        artId = "btn_param",
        onClick = { vm.setEditResource(EditResource.PARAMS) })
    // Shares the params button's enabled rule, but only this one is ever marked active, and only
    // when the resource is MATERIAL.
    StripButton(CyIcons.cube, stringResource(R.string.btn_material), vm.resource != EditResource.NONE,
        active = vm.resource == EditResource.MATERIAL,
        artId = "btn_material",
        onClick = { vm.setEditResource(EditResource.MATERIAL) })
    StripButton(CyIcons.wandMagic, stringResource(R.string.btn_retex), vm.resource != EditResource.NONE,
        artId = "btn_retex",
        onClick = { vm.openMaterialAssistant() })
    StripButton(
        CyIcons.paintbrush,
        stringResource(R.string.editor_chapter_rebuild),
        has && !rebuilding,
        active = vm.activePanel == EditPanel.CHAPTER_REBUILD,
        artId = "editor_chapter_rebuild",
        onClick = { vm.openChapterRebuild() },
    )

    // This status button passes enabled = false, so its click handler never fires. Its label tint
    // falls to textQuaternary because the disabled check wins over active, yet its fill still
    // takes the active wash.
    if (rebuilding) {
        StripButton(
            CyIcons.info,
            stringResource(R.string.editor_chapter_rebuild),
            false,
            active = true,
            artId = "editor_chapter_rebuild_working",
            onClick = { vm.openChapterRebuild() },
        )
    }

    // material
    StripButton(CyIcons.landscape, stringResource(R.string.btn_sky),
        artId = "btn_sky",
        onClick = { vm.openSkyStudio() })

    // camera
    StripButton(Icons.Filled.Add, stringResource(R.string.btn_zoom_in), has,
        artId = "btn_zoom_in",
        onClick = { vm.zoomBy(0.8f) })
    // The zoom-out factor is the reciprocal of the zoom-in factor (0.8 × 1.25 = 1.0).
    StripButton(Icons.Filled.Remove, stringResource(R.string.btn_zoom_out), has,
        artId = "btn_zoom_out",
        onClick = { vm.zoomBy(1.25f) })
    // The icon and label follow the system dark theme, while the click calls cycleLighting.
    val dark = isSystemInDarkTheme()
    StripButton(if (dark) CyIcons.moon else CyIcons.sun,
        stringResource(if (dark) R.string.btn_dark else R.string.btn_light),
        artId = "btn_lighting",
        onClick = { vm.cycleLighting() })
    // Always enabled; highlighted only while the view model's panel is Panel.More.
    StripButton(CyIcons.eye, stringResource(R.string.btn_display), active = vm.panel == Panel.More,
        artId = "btn_display",
        onClick = { vm.openMore() })
    StripButton(CyIcons.book, stringResource(R.string.btn_help),
        artId = "btn_help",
        onClick = { vm.openTutorial(TutorialKind.FIRST_MODEL) })

    // history → export → start/library
    StripButton(CyIcons.undoReload, stringResource(R.string.btn_change_model),
        artId = "btn_change_model",
        onClick = { vm.changeModel() })
    // Needs at least two history entries, so a history of size 1 leaves the button disabled.
    StripButton(CyIcons.clock, stringResource(R.string.btn_version), vm.history.size > 1,
        artId = "btn_version",
        onClick = { vm.openHistory() })
    // Disabled when no model is loaded or while an export is running, which blocks a second export
    // from starting.
    StripButton(CyIcons.share, stringResource(R.string.btn_export), has && !exporting, artId = "btn_export",
        onClick = { vm.openExport() })
    StripButton(CyIcons.bookLibrary, stringResource(R.string.btn_library),
        artId = "btn_library",
        onClick = { vm.openLibrary() })
}

/**
 * One strip button: the label is tinted by state (disabled, active, danger,
 * primary); the fill is an accent wash when active or primary, else frost;
 * enabled buttons border on frost, disabled on raised.
 * No press-scale modifier — clean flat bezels across the whole strip.
 */
@Composable
fun StripButton(
    icon: ImageVector,
    label: String,
    enabled: Boolean = true,
    primary: Boolean = false,
    danger: Boolean = false,
    active: Boolean = false,
    artId: String? = null,
    onClick: () -> Unit,
) {
    val s = LocalStudio.current
    val ink = artResId(artId, "icon", icon)
    // The order matters because the first match wins; for example, enabled = false with active =
    // true gives textQuaternary, not accent.
    val tint = when {
        !enabled -> s.textQuaternary
        active -> s.accent
        danger -> s.danger
        primary -> s.onAccent
        else -> s.text
    }
    // Translucent accent wash on active/primary — reads as a glow on light.
    // Selected buttons keep one quiet accent wash.
    val bg by animateColorAsState(
        when {
            // Active is checked before primary, so a button that is both gets the 0.46 alpha wash.
            // Enabled has no effect on the fill. Any change of fill colour animates over 160 ms.
            active -> s.accentSoft.copy(alpha = 0.46f)
            primary -> s.accentSoft.copy(alpha = 0.58f)
            else -> s.frost
        },
        tween(160), label = "stripfill",
    )
    // The bezel depends only on enabled, not on active, primary or danger.
    val bezel = if (enabled) s.frost else s.raised
    // Each button is 64 dp wide and fills the row's height. With clickable(enabled = enabled), a
    // disabled button still draws in full but ignores taps.
    Column(
        modifier = Modifier
            .width(64.dp)
            .fillMaxHeight()
            .hardShadow(s.shadow.copy(alpha = 0.70f), offsetY = 3, blur = 9)
            .scallopChip(fill = bg, stroke = bezel, teeth = 8, strokeWidth = 1)
            .border(1.dp, s.refractEdge.copy(alpha = 0.34f), ScallopedShape(8))
            .clickable(enabled = enabled, onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically),
    ) {
        ArtGlyph(
            id = ink,
            size = 19.dp,
            modifier = Modifier.semantics {
                // The label also serves as the glyph's accessibility description.
                contentDescription = label
            },
        )
        // The label is capped at one line at 9 sp inside the 64 dp column, so a longer label does
        // not wrap.
        Text(
            label,
            fontSize = 9.sp,
            maxLines = 1,
            color = tint,
            fontWeight = when {
                // Weight checks primary before active, the reverse of the tint and fill order. A
                // button that is both primary and active gets ExtraBold weight, accent tint and
                // the 0.46 alpha fill.
                primary -> FontWeight.ExtraBold
                active -> FontWeight.Bold
                else -> FontWeight.Medium
            },
        )
    }
}
