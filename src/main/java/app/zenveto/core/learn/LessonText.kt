/*
 * Picks the fr or es text by language prefix, else en.
 */
package app.zenveto.core.learn

data class LessonText(val en: String, val fr: String, val es: String) {
    fun at(language: String): String = when (language.substringBefore('-')) {
        "fr" -> fr
        "es" -> es
        else -> en
    }
}
