/*
 * Draws the gallery card that leads into guided lessons. It shows the view model's adventure title
 * and how many of its steps are done. Tapping the card only sets learningOpen;
 * PicoLearningScreen's back button clears it again.
 */
package app.zenveto.studio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zenveto.core.learn.LessonText

/** The gallery's learning card: the current adventure and its progress; a tap opens the learning screen. */
@Composable
fun PicoLearningEntry(vm: EditorViewModel, lang: String) {
    val s = LocalStudio.current
    // The count of completed entries, shown against the size of the current lesson list, e.g. "2
    // of 5 steps done".
    val done = vm.lessonProgress.completed.size
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(s.panel)
            .border(1.dp, s.line, RoundedCornerShape(16.dp))
            .clickable(role = Role.Button) { vm.learningOpen = true }
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ArtImage("lesson_library", Modifier.size(60.dp))
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(tr(lang, "Guided lessons", "Leçons guidées", "Lecciones guiadas"), color = s.fg, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text(vm.adventure.title.at(lang), color = s.fg2, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                tr(lang, "$done of ${vm.lessons.size} steps done", "$done étapes sur ${vm.lessons.size} réussies", "$done de ${vm.lessons.size} pasos hechos"),
                color = s.muted,
                fontSize = 12.sp,
            )
        }
    }
}

private fun tr(lang: String, en: String, fr: String, es: String) = LessonText(en, fr, es).at(lang)
