/*
 * Holds one lesson's localized texts and its tool name.
 */
package app.zenveto.core.learn

data class PicoLesson(
    val title: LessonText,
    val recipe: LessonText,
    val checkpoint: LessonText,
    val hint: LessonText,
    val tool: String,
)
