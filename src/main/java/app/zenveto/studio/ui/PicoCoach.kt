/*
 * Shows the lesson coach for the current step. It reads the lesson list, progress, adventure and
 * fold state from the view model, and writes the user's choices back to it. The stored step is
 * clamped first, so every later read of lessons[step] and every step-based action uses the same
 * index. The fold state lives in the view model, while the hint toggle is local and resets on each
 * step. Each string is given in English, French and Spanish, and the private tr helper picks one
 * by lang.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zenveto.core.learn.LessonText

/**
 * The lesson coach beside the lesson's drawing: the current step's title, folded; unfolded, its
 * recipe, goal, hint and the step's actions. Inline it keeps within [height]; [floating] leaves
 * the size to the sheet around it.
 */
@Composable
fun PicoCoach(vm: EditorViewModel, lang: String, height: Dp, floating: Boolean = false) {
    val s = LocalStudio.current
    val lessons = vm.lessons
    // Clamps the stored step into the current lesson list, so lessons[step] cannot go out of
    // range; with 5 lessons, a stored 7 becomes 4 and a stored -1 becomes 0.
    val step = vm.lessonProgress.step.coerceIn(0, lessons.size - 1)
    val lesson = lessons[step]
    // Keyed on step, so moving to another step hides the hint again.
    var hint by remember(step) { mutableStateOf(false) }
    // heightIn comes before verticalScroll, so the inline coach scrolls inside at most height. The
    // padding sits inside the scroll, so it scrolls with the content.
    Column(
        Modifier
            .fillMaxWidth()
            .background(s.panel)
            .then(if (floating) Modifier else Modifier.heightIn(max = height))
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    tr(lang, "Step ${step + 1} of ${lessons.size}", "Étape ${step + 1} sur ${lessons.size}", "Paso ${step + 1} de ${lessons.size}") + " · " + vm.adventure.title.at(lang),
                    color = s.fg2,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(lesson.title.at(lang), color = s.fg, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            // The fold state is view-model state rather than remembered here, so unlike the hint
            // it is not reset when the step changes.
            if (vm.lessonExpanded) ArtButton(CyIcons.Down, { vm.lessonExpanded = false }, label = tr(lang, "Fold the lesson", "Replier la leçon", "Plegar la lección"), tag = "lesson_collapse")
            else ArtButton(CyIcons.Up, { vm.lessonExpanded = true }, label = tr(lang, "Show the lesson", "Afficher la leçon", "Mostrar la lección"), tag = "lesson_expand")
        }
        // Shown whether the coach is folded or not.
        if (vm.lessonError) Text(
            tr(lang, "Lesson progress could not be saved or opened.", "La progression de la leçon n’a pas pu être enregistrée ou ouverte.", "No se pudo guardar ni abrir el progreso de la lección."),
            color = s.warn,
            fontSize = 12.sp,
        )
        if (vm.lessonExpanded) {
            Text(lesson.recipe.at(lang), color = s.fg, fontSize = 13.sp)
            Text(tr(lang, "Goal: ", "Objectif : ", "Meta: ") + lesson.checkpoint.at(lang), color = s.fg2, fontSize = 12.sp, fontWeight = FontWeight.Medium)
            if (hint) Text(lesson.hint.at(lang), color = s.muted, fontSize = 12.sp)
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Disabled on the first step, so this button never asks for step -1; the Next
                // button is likewise disabled on the last step.
                ArtButton(CyIcons.Previous, { vm.visitLesson(step - 1) }, enabled = step > 0, label = tr(lang, "Previous step", "Étape précédente", "Paso anterior"), tag = "lesson_previous")
                ArtButton(
                    CyIcons.Lightbulb,
                    { hint = !hint },
                    selected = hint,
                    label = if (hint) tr(lang, "Hide the hint", "Masquer l’indice", "Ocultar la pista") else tr(lang, "Show a hint", "Afficher un indice", "Mostrar una pista"),
                    tag = if (hint) "lesson_hint_hide" else "lesson_hint_show",
                )
                // PicoVisualDemo's back button sets lessonDemo to null again.
                ArtButton(CyIcons.Play, { vm.lessonDemo = step }, label = tr(lang, "Visual example", "Exemple visuel", "Ejemplo visual"), tag = "lesson_visual_example")
                ArtButton(CyIcons.AllTools, { vm.lessonTool() }, label = tr(lang, "Open the step’s tool", "Ouvrir l’outil de l’étape", "Abrir la herramienta del paso"), tag = "lesson_open_tool")
                // Passes the clamped step, the same one whose title is shown.
                ArtButton(CyIcons.Check, { vm.confirmLesson(step) }, label = tr(lang, "I did it", "J’ai réussi", "¡Lo logré!"), tag = "lesson_finish")
                ArtButton(CyIcons.Next, { vm.visitLesson(step + 1) }, enabled = step < lessons.size - 1, label = tr(lang, "Next step", "Étape suivante", "Paso siguiente"), tag = "lesson_next")
            }
        }
    }
}

/**
 * Wraps the three translations in a LessonText and picks one with at(lang); each of these files
 * keeps its own private copy.
 */
private fun tr(lang: String, en: String, fr: String, es: String) = LessonText(en, fr, es).at(lang)
