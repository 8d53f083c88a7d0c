/*
 * Builds the drawing settings screen as two titled groups, "Gesture" and "User Interface", whose
 * rows read settings from an EditorViewModel and write changes straight back to its properties or
 * through changeDarkHome69. Each label is picked from three translations by the language code via
 * starText. SettingsGroup draws an optional title above a rounded, raised column. SettingSwitch
 * makes a whole row one toggle target, so its Switch only shows state. Colours come from
 * LocalStudio.current throughout.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/** The receiver is the language code, passed on with the three translations to starText. */
private fun String.starText(en: String, fr: String, es: String): String = starText(this, en, fr, es)

/**
 * Lays out the panel for the given language code; it holds no settings state of its own except
 * whether the zoom display menu is open.
 */
@Composable
internal fun DrawingSettingsPanel(
    vm: EditorViewModel,
    lang: String,
) {
    val studio = LocalStudio.current
    // Whether the zoom display dropdown is shown; the button sets it true, and dismissing the menu
    // or picking an entry sets it false.
    var zoomMenu by remember { mutableStateOf(false) }
    // The three display labels are computed once so the button text and the menu entries always
    // use the same wording.
    val smoothLabel = lang.starText("Smooth", "Lissé", "Suave")
    val pixelatedLabel = lang.starText("Pixelated", "Pixellisé", "Pixelado")
    val followCanvasLabel = lang.starText("Follow canvas", "Selon la toile", "Según el lienzo")
    SettingsGroup(lang.starText("Gesture", "Gestes", "Gestos")) {
        SettingSwitch(
            lang.starText("Undo with a two-finger tap", "Annuler avec deux doigts", "Deshacer con dos dedos"),
            vm.twoFingerUndo,
            onChange = { vm.twoFingerUndo = it },
        )
        SettingSwitch(
            lang.starText("Redo with a three-finger tap", "Rétablir avec trois doigts", "Rehacer con tres dedos"),
            vm.threeFingerRedo,
            onChange = { vm.threeFingerRedo = it },
        )
        SettingSwitch(
            lang.starText("Quick Eyedropper", "Pipette rapide", "Cuentagotas rápido"),
            vm.quickEyedropper,
            onChange = { vm.quickEyedropper = it },
        )
        // The stored customEyedropperDelay value is kept while Quick Eyedropper is off; the row is
        // only greyed out and cannot be toggled.
        SettingSwitch(
            lang.starText("Customize eyedropper delay", "Personnaliser le délai de la pipette", "Personalizar el retardo del cuentagotas"),
            vm.customEyedropperDelay,
            enabled = vm.quickEyedropper,
            onChange = { vm.customEyedropperDelay = it },
        )
        // When the custom delay is off, the panel shows a fixed 0.5 s and ignores
        // eyedropperDelaySeconds; the text, the slider and both buttons all work from this one
        // value.
        val delay = if (vm.customEyedropperDelay) vm.eyedropperDelaySeconds else 0.5f
        // The number is formatted with the locale of the language code, so the decimal mark
        // follows the language, e.g. 0.5 shows as "0.50 s" for "en" and "0,50 s" for "fr".
        Text(
            lang.starText(
                "Eyedropper activation time",
                "Délai d’activation de la pipette",
                "Tiempo de activación del cuentagotas",
            ) + " · " + String.format(Locale.forLanguageTag(lang), "%.2f s", delay),
            color = studio.fg,
            fontSize = 13.sp,
        )
        // The delay controls are editable only while both Quick Eyedropper and the custom delay
        // switch are on.
        val delayEnabled = vm.quickEyedropper && vm.customEyedropperDelay
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Steps down by 0.1 s without going below 0.2, e.g. 0.25 gives max(0.2, 0.15) = 0.2;
            // the button is disabled once the delay reaches 0.2.
            IconButton(
                onClick = { vm.eyedropperDelaySeconds = max(0.2f, delay - 0.1f) },
                enabled = delayEnabled && delay > 0.2f,
            ) {
                // The minus glyph gives no useful spoken name, so a translated description is
                // attached for accessibility services.
                Text(
                    "−",
                    Modifier.semantics {
                        contentDescription = lang.starText("Decrease delay", "Réduire le délai", "Reducir el retardo")
                    },
                )
            }
            // With a 0.2 to 2 range and 17 steps, the slider has 19 stops spaced (2 − 0.2) / 18 =
            // 0.1 s apart, which matches the 0.1 s steps of the buttons.
            Slider(
                value = delay,
                onValueChange = { vm.eyedropperDelaySeconds = it },
                modifier = Modifier.weight(1f).semantics {
                    contentDescription = lang.starText(
                        "Eyedropper activation time",
                        "Délai d’activation de la pipette",
                        "Tiempo de activación del cuentagotas",
                    )
                },
                enabled = delayEnabled,
                valueRange = 0.2f..2f,
                steps = 17,
            )
            // Steps up by 0.1 s without going past 2, e.g. 1.95 gives min(2, 2.05) = 2.0; the
            // button is disabled at 2.
            IconButton(
                onClick = { vm.eyedropperDelaySeconds = min(2f, delay + 0.1f) },
                enabled = delayEnabled && delay < 2f,
            ) {
                Text(
                    "+",
                    Modifier.semantics {
                        contentDescription = lang.starText("Increase delay", "Augmenter le délai", "Aumentar el retardo")
                    },
                )
            }
        }
        SettingSwitch(
            lang.starText("View Rotation", "Rotation de la vue", "Rotación de la vista"),
            vm.viewRotationEnabled,
            onChange = { vm.viewRotationEnabled = it },
        )
    }

    SettingsGroup(lang.starText("User Interface", "Interface", "Interfaz")) {
        SettingSwitch(
            lang.starText("Reference Window", "Fenêtre de référence", "Ventana de referencia"),
            vm.viewReference,
            onChange = { vm.viewReference = it },
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                lang.starText("Window Color", "Couleur de la fenêtre", "Color de ventana"),
                Modifier.weight(1f),
                color = studio.fg,
                fontSize = 13.sp,
            )
            // The two chips act as an exclusive pair because both selected states come from the
            // single darkHome69 flag, and both clicks go through changeDarkHome69 instead of
            // assigning the property.
            FilterChip(
                selected = vm.darkHome69,
                onClick = { vm.changeDarkHome69(true) },
                label = { Text(lang.starText("Black", "Noir", "Negro")) },
            )
            Spacer(Modifier.width(4.dp))
            FilterChip(
                selected = !vm.darkHome69,
                onClick = { vm.changeDarkHome69(false) },
                label = { Text(lang.starText("White", "Blanc", "Blanco")) },
            )
        }
        SettingSwitch(
            lang.starText("Interpolation on Zoom In", "Interpolation au zoom", "Interpolación al ampliar"),
            vm.interpolateZoom,
            onChange = { vm.interpolateZoom = it },
        )
        Text(
            lang.starText(
                "Default Display When Zoomed",
                "Affichage par défaut au zoom",
                "Vista predeterminada al ampliar",
            ),
            color = studio.fg,
            fontSize = 13.sp,
        )
        // The Box is the anchor that the dropdown is positioned against, so the menu opens at the
        // button.
        Box {
            // The menu can only be opened while interpolation on zoom is on, but the stored
            // viewPixelated choice is kept when it is off.
            OutlinedButton(
                onClick = { zoomMenu = true },
                enabled = vm.interpolateZoom,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Icon(CyIcons.Fullscreen93, null, Modifier.size(16.dp))
                Spacer(Modifier.width(8.dp))
                // viewPixelated has three states: null follows the canvas, false is smooth and
                // true is pixelated.
                Text(
                    when (vm.viewPixelated) {
                        null -> followCanvasLabel
                        false -> smoothLabel
                        true -> pixelatedLabel
                    },
                    Modifier.weight(1f),
                )
            }
            // The entries use the same label-to-value pairs as the button text; picking one stores
            // its value and closes the menu.
            DropdownMenu(zoomMenu, { zoomMenu = false }) {
                listOf(
                    followCanvasLabel to null,
                    smoothLabel to false,
                    pixelatedLabel to true,
                ).forEach { (label, value) ->
                    DropdownMenuItem(
                        text = { Text(label) },
                        onClick = {
                            vm.viewPixelated = value
                            zoomMenu = false
                        },
                    )
                }
            }
        }
        SettingSwitch(
            lang.starText("Suggest cropping on import", "Proposer le recadrage à l’import", "Sugerir recorte al importar"),
            vm.suggestPhotoCrop,
            onChange = { vm.suggestPhotoCrop = it },
        )
    }
}

/**
 * The title is emitted into the caller's layout above the column, not inside it, and a null title
 * emits nothing. The content runs in ColumnScope, so child rows can use weight.
 */
@Composable
fun SettingsGroup(
    title: String?,
    content: @Composable ColumnScope.() -> Unit,
) {
    val studio = LocalStudio.current
    if (title != null) {
        Text(title, color = studio.fg, fontSize = 14.sp)
    }
    Column(
        Modifier
            .fillMaxWidth()
            .background(studio.raised, RoundedCornerShape(10.dp))
            .padding(horizontal = 10.dp),
        content = content,
    )
}

/**
 * Draws one labelled switch row; the compact form shrinks the minimum height from 48 to 38 dp, the
 * text from 13 to 11 sp and the switch to 32 dp high.
 */
@Composable
fun SettingSwitch(
    label: String,
    checked: Boolean,
    enabled: Boolean = true,
    compact: Boolean = false,
    onChange: (Boolean) -> Unit,
) {
    val studio = LocalStudio.current
    // toggleable on the whole row makes any tap call onChange with the opposite of checked, and
    // the label becomes the row's accessibility description.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = if (compact) 38.dp else 48.dp)
            .toggleable(
                value = checked,
                enabled = enabled,
                role = Role.Switch,
                onValueChange = onChange,
            )
            .semantics { contentDescription = label },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The label is shown in the muted colour while disabled, so the row does not look
        // tappable.
        Text(
            label,
            Modifier.weight(1f),
            color = if (enabled) studio.fg else studio.muted,
            fontSize = if (compact) 11.sp else 13.sp,
            lineHeight = if (compact) 13.sp else TextUnit.Unspecified,
        )
        // onCheckedChange is null so the Switch is not a second click target and the row's
        // toggleable handles every tap; only the checked thumb and track colours are overridden.
        Switch(
            checked = checked,
            onCheckedChange = null,
            modifier = if (compact) Modifier.height(32.dp) else Modifier,
            enabled = enabled,
            colors = SwitchDefaults.colors(
                checkedThumbColor = studio.panel,
                checkedTrackColor = Color.White,
            ),
        )
    }
}

/** Colours of the filled buttons in the drawing panels. */
@Composable
fun drawingSettingsButtonColors(): ButtonColors {
    // Filled buttons invert the panel scheme: the foreground colour fills the button and the panel
    // colour is used for its content.
    val studio = LocalStudio.current
    return ButtonDefaults.buttonColors(containerColor = studio.fg, contentColor = studio.panel)
}
