package app.zenveto.studio.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zenveto.core.doc.Document
import app.zenveto.core.doc.ProjectLibrary
import java.io.File
import kotlinx.coroutines.CoroutineScope

@Composable
private fun BoxWithConstraintsScope.drawingPreviewBody(
    shape: RoundedCornerShape,
    panel: Color,
    rim: Color,
    s: Studio,
    lang: String,
    infoState: MutableState<DrawingJournal69.Info>,
    filesState: MutableState<List<File>>,
    entry: ProjectLibrary.Entry,
    original: Document,
    vm: EditorViewModel,
    context: Context,
    scope: CoroutineScope,
    saveImage: ManagedActivityResultLauncher<String, Uri?>,
    failedMessage: String,
    savedMessage: String,
    choosingDrawingState: MutableState<Boolean>,
    preparingImageState: MutableState<Boolean>,
    imageMessageState: MutableState<String?>,
    playingState: MutableState<Boolean>,
    indexState: MutableState<Int>,
    fractionState: MutableState<Double>,
    showExplanationState: MutableState<Boolean>,
    pendingExportIdState: MutableState<String?>,
    primary: ButtonColors,
    secondary: ButtonColors,
    speedState: MutableState<Float>,
) {
    val info by infoState
    val files by filesState
    // index, fraction and playing are writable delegates. Assigning them in the slider callback
    // writes through to the same state objects passed to drawingPreviewSpeedRow.
    var index by indexState
    var fraction by fractionState
    var playing by playingState
    val showExplanation by showExplanationState
    val imageMessage by imageMessageState

    // Two panels side by side from 560dp up, otherwise one stacked panel.
    val wide = maxWidth >= 560.dp
    if (wide) {
        // Both panels take weight 1f, so they split the width evenly. Bottom alignment lines them
        // up when their heights differ.
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(shape)
                    .background(panel.copy(0.97f))
                    .border(1.dp, rim, shape)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // activeMs is split into whole minutes and seconds. Minutes are not wrapped into
                // hours, so 3,723,000 ms shows as 62:03.
                Text(
                    text = starText(lang, "Active drawing time", "Temps de dessin actif", "Tiempo de dibujo activo") + " · " + ("%d:%02d".format(
                        info.activeMs / 1000 / 60,
                        info.activeMs / 1000 % 60
                    )),
                    color = s.fg2,
                    fontSize = 11.sp,
                )
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    drawingPreviewActions(
                        secondary = secondary,
                        entry = entry,
                        original = original,
                        vm = vm,
                        context = context,
                        scope = scope,
                        saveImage = saveImage,
                        lang = lang,
                        failedMessage = failedMessage,
                        savedMessage = savedMessage,
                        choosingDrawing = choosingDrawingState,
                        preparingImage = preparingImageState,
                        imageMessage = imageMessageState,
                        pendingExportId = pendingExportIdState,
                    )
                }
                // imageMessage is shown only while it is non-null.
                imageMessage?.let { Text(it, color = s.fg, fontSize = 12.sp) }
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(shape)
                    .background(panel.copy(0.97f))
                    .border(1.dp, rim, shape)
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Fewer than two files leave nothing to step between, so the start buttons replace
                // the player. This check also guarantees lastIndex is at least 1 in the else
                // branch, which keeps the slider range non-empty and the percentage divisor
                // non-zero.
                if (files.size < 2) {
                    FlowRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        drawingPreviewWideButtons(
                            primary = primary,
                            showExplanation = showExplanationState,
                            secondary = secondary,
                            lang = lang,
                        )
                    }
                    if (showExplanation) Text(
                        starText(
                            lang,
                            "Speedpaint starts recording your next edits. No earlier recording is available.",
                            "Le speedpaint enregistre tes prochaines modifications. Aucun enregistrement antérieur.",
                            "Speedpaint grabará tus próximas ediciones. No hay una grabación anterior."
                        ),
                        color = s.fg2,
                        fontSize = 12.sp
                    )
                } else {
                    FlowRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        drawingPreviewSpeedRow(
                            playing = playingState,
                            index = indexState,
                            files = filesState,
                            fraction = fractionState,
                            primary = primary,
                            secondary = secondary,
                            speed = speedState,
                            lang = lang,
                        )
                    }
                    // Playback position is index - 1 + fraction: index is the frame being reached,
                    // and fraction is the progress towards it from the previous frame. The slider
                    // shows that position on 0..lastIndex and is hidden while index is negative,
                    // which is the ready state. Dragging sets playing to false and maps the value
                    // back. With 5 files (lastIndex 4), 2.3 gives index 3 and fraction 0.3. At 4.0
                    // the +1 is capped to index 4, which would leave fraction 0 and show 3.0, so
                    // fraction is forced to 1.0 to keep the thumb at the end.
                    if (index >= 0) Slider(
                        value = (index.coerceAtLeast(0) + fraction.toFloat() - 1f).coerceAtLeast(0f),
                        valueRange = 0f..files.lastIndex.toFloat(),
                        onValueChange = { value ->
                            playing = false
                            val clamped = value.coerceAtLeast(0f)
                            index = (clamped.toInt() + 1).coerceAtMost(files.lastIndex)
                            fraction = if (index == files.lastIndex && clamped >= files.lastIndex) 1.0 else (clamped - clamped.toInt()).toDouble()
                        },
                        colors = SliderDefaults.colors(thumbColor = s.fg, activeTrackColor = rim),
                    )
                    // The percentage is that same position over lastIndex, truncated, so 2.3 of 4
                    // gives 57%. The recording-limit note is appended whenever info.full is set,
                    // in both the ready and the progress state.
                    Text(
                        (if (index < 0) starText(
                            lang,
                            "Speedpaint ready",
                            "Speedpaint prêt",
                            "Speedpaint listo"
                        ) else starText(
                            lang,
                            "Drawing process",
                            "Processus de dessin",
                            "Proceso de dibujo"
                        ) + " · " + (((index + fraction - 1).coerceAtLeast(0.0) / files.lastIndex) * 100).toInt() + "%") + if (info.full) starText(
                            lang,
                            " · recording limit reached",
                            " · limite atteinte",
                            " · límite alcanzado"
                        ) else "",
                        color = s.fg2,
                        fontSize = 11.sp,
                    )
                }
            }
        }
    } else {
        // The narrow layout repeats the wide layout's rules, including the slider mapping and the
        // percentage, so a change to one belongs in both. Here the actions and the player share a
        // single panel.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(panel.copy(0.97f))
                .border(1.dp, rim, shape)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = starText(lang, "Active drawing time", "Temps de dessin actif", "Tiempo de dibujo activo") + " · " + ("%d:%02d".format(
                    info.activeMs / 1000 / 60,
                    info.activeMs / 1000 % 60
                )),
                color = s.fg2,
                fontSize = 11.sp,
            )
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                drawingPreviewActions(
                    secondary = secondary,
                    entry = entry,
                    original = original,
                    vm = vm,
                    context = context,
                    scope = scope,
                    saveImage = saveImage,
                    lang = lang,
                    failedMessage = failedMessage,
                    savedMessage = savedMessage,
                    choosingDrawing = choosingDrawingState,
                    preparingImage = preparingImageState,
                    imageMessage = imageMessageState,
                    pendingExportId = pendingExportIdState,
                )
            }
            imageMessage?.let { Text(it, color = s.fg, fontSize = 12.sp) }
            if (files.size < 2) {
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    drawingPreviewNarrowButtons(
                        primary = primary,
                        showExplanation = showExplanationState,
                        secondary = secondary,
                        lang = lang,
                    )
                }
                if (showExplanation) Text(
                    starText(
                        lang,
                        "Speedpaint starts recording your next edits. No earlier recording is available.",
                        "Le speedpaint enregistre tes prochaines modifications. Aucun enregistrement antérieur.",
                        "Speedpaint grabará tus próximas ediciones. No hay una grabación anterior."
                    ),
                    color = s.fg2,
                    fontSize = 12.sp
                )
            } else {
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    drawingPreviewSpeedRow(
                        playing = playingState,
                        index = indexState,
                        files = filesState,
                        fraction = fractionState,
                        primary = primary,
                        secondary = secondary,
                        speed = speedState,
                        lang = lang,
                    )
                }
                // This uses the same mapping as the wide slider: position = index - 1 + fraction
                // on 0..lastIndex, with fraction forced to 1.0 at the end.
                if (index >= 0) Slider(
                    value = (index.coerceAtLeast(0) + fraction.toFloat() - 1f).coerceAtLeast(0f),
                    valueRange = 0f..files.lastIndex.toFloat(),
                    onValueChange = { value ->
                        playing = false
                        val clamped = value.coerceAtLeast(0f)
                        index = (clamped.toInt() + 1).coerceAtMost(files.lastIndex)
                        fraction = if (index == files.lastIndex && clamped >= files.lastIndex) 1.0 else (clamped - clamped.toInt()).toDouble()
                    },
                    colors = SliderDefaults.colors(thumbColor = s.fg, activeTrackColor = rim),
                )
                // The position over lastIndex gives the percentage, as in the wide layout.
                // files.size is at least 2 here, so the divisor is never zero.
                Text(
                    (if (index < 0) starText(
                        lang,
                        "Speedpaint ready",
                        "Speedpaint prêt",
                        "Speedpaint listo"
                    ) else starText(
                        lang,
                        "Drawing process",
                        "Processus de dessin",
                        "Proceso de dibujo"
                    ) + " · " + (((index + fraction - 1).coerceAtLeast(0.0) / files.lastIndex) * 100).toInt() + "%") + if (info.full) starText(
                        lang,
                        " · recording limit reached",
                        " · limite atteinte",
                        " · límite alcanzado"
                    ) else "",
                    color = s.fg2,
                    fontSize = 11.sp,
                )
            }
        }
    }
}
