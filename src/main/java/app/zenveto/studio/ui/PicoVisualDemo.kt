/*
 * Plays the visual example for one lesson step as a dimmed overlay. It asks the adventure for a
 * comparison document, either the before or the result side, and draws it through Thumbnail at a
 * local time. A LaunchedEffect advances that time frame by frame while playing, and wraps it at
 * the document's animation length. Switching sides, playing and pausing change only local state.
 * The back button ends the overlay by clearing vm.lessonDemo.
 */
package app.zenveto.studio.ui

import androidx.compose.animation.core.withInfiniteAnimationFrameNanos
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zenveto.core.learn.LessonText

/**
 * The visual example of lesson [step]: the adventure's before/result comparison of that step,
 * playable, over the editor until the child returns to the canvas.
 */
@Composable
fun PicoVisualDemo(vm: EditorViewModel, step: Int, lang: String) {
    val s = LocalStudio.current
    val adventure = vm.adventure
    // Starts on the result side, paused, at time 0. All three are keyed on step, so a new step
    // resets them.
    var after by remember(step) { mutableStateOf(true) }
    var playing by remember(step) { mutableStateOf(false) }
    var timeUs by remember(step) { mutableLongStateOf(0L) }
    // Rebuilt only when the adventure, step, side or language changes, so frame-time updates reuse
    // the same document.
    val doc = remember(adventure, step, after, lang) { adventure.comparison(step, after, lang) }
    // At least 1, so the modulo below never divides by zero, even for a document with no animation
    // length.
    val duration = doc.animation.durationUs.coerceAtLeast(1)
    // Restarts whenever playing or doc changes: pausing cancels the loop, and switching sides
    // relaunches it from the current timeUs, so playback carries on at the same moment.
    LaunchedEffect(playing, doc) {
        if (!playing) return@LaunchedEffect
        val from = timeUs
        // The first frame's nanosecond clock becomes the zero point for this run.
        val start = withInfiniteAnimationFrameNanos { it }
        // Elapsed nanoseconds are divided by 1_000 to get microseconds and added to from, then
        // wrapped. With from = 0, a duration of 2_000_000 µs and 2.5 s elapsed (2_500_000_000 ns),
        // timeUs becomes 2_500_000 % 2_000_000 = 500_000.
        while (true) withInfiniteAnimationFrameNanos { now -> timeUs = (from + (now - start) / 1_000) % duration }
    }
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.6f))
            // Taps beside the example reach nothing underneath.
            .pointerInput(Unit) { detectTapGestures { } },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.widthIn(max = 560.dp).fillMaxWidth().padding(16.dp).clip(RoundedCornerShape(22.dp)).background(s.panel).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(tr(lang, "Visual example · step ${step + 1}", "Exemple visuel · étape ${step + 1}", "Ejemplo visual · paso ${step + 1}"), color = s.fg2, fontSize = 12.sp)
            // getOrNull leaves the title empty instead of throwing when step is outside the lesson
            // list.
            Text(vm.lessons.getOrNull(step)?.title?.at(lang) ?: "", color = s.fg, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Box(Modifier.fillMaxWidth().aspectRatio(4f / 3f).clip(RoundedCornerShape(14.dp)).background(s.work)) {
                // Redraws on each timeUs change while playing, since timeUs is read here.
                Thumbnail(doc, Modifier.fillMaxSize(), timeUs)
            }
            Text(if (after) tr(lang, "Result", "Résultat", "Resultado") else tr(lang, "Before", "Avant", "Antes"), color = s.fg2, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                // The before and result buttons only flip after; the remembered doc then changes,
                // and that restarts the effect.
                ArtButton(CyIcons.Previous, { after = false }, selected = !after, label = tr(lang, "Before", "Avant", "Antes"), tag = "lesson_before")
                ArtButton(CyIcons.Next, { after = true }, selected = after, label = tr(lang, "Result", "Résultat", "Resultado"), tag = "lesson_after")
                if (playing) ArtButton(CyIcons.Pause, { playing = false }, label = tr(lang, "Pause the example", "Mettre l’exemple en pause", "Pausar el ejemplo"), tag = "lesson_preview_pause")
                else ArtButton(CyIcons.Play, { playing = true }, label = tr(lang, "Play the example", "Lire l’exemple", "Reproducir el ejemplo"), tag = "lesson_preview_play")
                ArtButton(CyIcons.Back, { vm.lessonDemo = null }, label = tr(lang, "Back to my drawing", "Retour à mon dessin", "Volver a mi dibujo"), tag = "lesson_return_canvas")
            }
        }
    }
}

/**
 * Wraps the three translations in a LessonText and picks one with at(lang).
 */
private fun tr(lang: String, en: String, fr: String, es: String) = LessonText(en, fr, es).at(lang)
