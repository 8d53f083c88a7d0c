/*
 * Builds the full-screen learning page from the view model's adventure, lesson list and progress.
 * A header row holds the back button, followed by an optional error line. A lazy list then shows
 * the adventure chips, a summary card with start and example actions, and one row per lesson.
 * Every tap goes straight to a view-model call or flag (chooseAdventure, beginPico,
 * openPicoReference, openLesson, learningOpen). Progress and lessons are read once per
 * composition, so the summary and rows all use the same snapshot.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zenveto.core.learn.Adventure
import app.zenveto.core.learn.LessonText

/** The learning screen: choose an adventure, see its progress and badge, and open its lessons. */
@Composable
fun PicoLearningScreen(vm: EditorViewModel, lang: String) {
    val s = LocalStudio.current
    val progress = vm.lessonProgress
    val lessons = vm.lessons
    Column(Modifier.fillMaxSize().background(s.chrome).systemBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // Clears the flag that PicoLearningEntry sets, which leaves this screen.
            ArtButton(CyIcons.Back, { vm.learningOpen = false }, label = tr(lang, "Back to projects", "Retour aux projets", "Volver a los proyectos"), tag = "lesson_close")
            Text(tr(lang, "Guided lessons", "Leçons guidées", "Lecciones guiadas"), Modifier.weight(1f).padding(start = 8.dp), color = s.fg, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        if (vm.lessonError) Text(
            tr(lang, "Lesson progress could not be saved or opened.", "La progression de la leçon n’a pas pu être enregistrée ou ouverte.", "No se pudo guardar ni abrir el progreso de la lección."),
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
            color = s.warn,
            fontSize = 13.sp,
        )
        // weight(1f) gives the list the height left under the header and the error line, so only
        // the list scrolls.
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    ArtImage("lesson_choose_story", Modifier.size(40.dp))
                    Text(tr(lang, "Choose a story", "Choisis une histoire", "Elige una historia"), Modifier.padding(start = 8.dp), color = s.fg2, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            item {
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One chip for each Adventure entry, marked selected by equality with
                    // vm.adventure; a tap hands that adventure to chooseAdventure.
                    for (a in Adventure.entries) AdventureChip(a.title.at(lang), a == vm.adventure) { vm.chooseAdventure(a) }
                }
            }
            item {
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(s.panel).padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(vm.adventure.title.at(lang), color = s.fg, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    // Points come from the same progress snapshot as the completed count.
                    Text(
                        tr(lang, "${progress.completed.size} of ${lessons.size} steps done · ${progress.points} points", "${progress.completed.size} étapes sur ${lessons.size} réussies · ${progress.points} points", "${progress.completed.size} de ${lessons.size} pasos hechos · ${progress.points} puntos"),
                        color = s.fg2,
                        fontSize = 13.sp,
                    )
                    val badge = vm.adventure.badge.at(lang)
                    Text(
                        if (progress.hasEarnedBadge(lessons.size)) tr(lang, "Badge earned: $badge", "Badge gagné : $badge", "Insignia ganada: $badge")
                        else tr(lang, "Finish every step to earn the badge $badge", "Réussis chaque étape pour gagner le badge $badge", "Completa cada paso para ganar la insignia $badge"),
                        color = s.muted,
                        fontSize = 12.sp,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // A non-empty projectId switches only the label and tag; both states call
                        // the same beginPico.
                        val started = progress.projectId.isNotEmpty()
                        ArtButton(
                            CyIcons.Play,
                            { vm.beginPico(lang) },
                            label = if (started) tr(lang, "Continue my drawing", "Continuer mon dessin", "Seguir mi dibujo") else tr(lang, "Start the story", "Commencer l’histoire", "Empezar la historia"),
                            tag = if (started) "lesson_resume" else "lesson_start",
                        )
                        ArtButton(CyIcons.Story, { vm.openPicoReference(lang) }, label = tr(lang, "Finished example", "Exemple terminé", "Ejemplo terminado"), tag = "lesson_reference_copy")
                    }
                }
            }
            // done means the index is in completed. The row for progress.step gets the raised
            // background whether it is done or not.
            itemsIndexed(lessons) { i, lesson ->
                val done = i in progress.completed
                Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 56.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (i == progress.step) s.raised else s.panel)
                        .clickable(role = Role.Button) { vm.openLesson(i, lang) }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A filled circle with a check for done steps; otherwise the 1-based step
                    // number on the line colour.
                    Box(Modifier.size(32.dp).clip(CircleShape).background(if (done) s.create else s.line), contentAlignment = Alignment.Center) {
                        Text(if (done) "✓" else "${i + 1}", color = if (done) s.chrome else s.fg, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                    Column(Modifier.weight(1f).padding(start = 12.dp)) {
                        Text(lesson.title.at(lang), color = s.fg, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        Text(
                            when {
                                done -> tr(lang, "Step ${i + 1} · done", "Étape ${i + 1} · réussie", "Paso ${i + 1} · hecho")
                                i == progress.step -> tr(lang, "Step ${i + 1} · you are here", "Étape ${i + 1} · tu es ici", "Paso ${i + 1} · estás aquí")
                                else -> tr(lang, "Step ${i + 1}", "Étape ${i + 1}", "Paso ${i + 1}")
                            },
                            color = s.muted,
                            fontSize = 12.sp,
                        )
                    }
                }
            }
        }
    }
}

/**
 * A pill for one adventure. The selected state is drawn with the create fill and chrome text, and
 * is also exposed through semantics with Role.Tab, so assistive tools report which chip is chosen.
 */
@Composable
private fun AdventureChip(title: String, selected: Boolean, onClick: () -> Unit) {
    val s = LocalStudio.current
    Box(
        Modifier
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(if (selected) s.create else s.panel)
            .border(1.dp, s.line, RoundedCornerShape(24.dp))
            .semantics { this.selected = selected }
            .clickable(role = Role.Tab, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(title, color = if (selected) s.chrome else s.fg, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/**
 * Wraps the three translations in a LessonText and picks one with at(lang).
 */
private fun tr(lang: String, en: String, fr: String, es: String) = LessonText(en, fr, es).at(lang)
