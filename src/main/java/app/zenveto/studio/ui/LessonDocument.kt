package app.zenveto.studio.ui

import app.zenveto.core.learn.AdventureArt

/**
 * Gives the open lesson drawing the adventure's editable art for the step the learner is on
 * ([AdventureArt.enrich] adds it once and leaves a drawing that has it unchanged).
 */
fun EditorViewModel.ensureLessonDocument() {
    val next = AdventureArt.enrich(doc, adventure, lessonProgress.step)
    if (next != doc) commit("Lesson art") { next }
}
