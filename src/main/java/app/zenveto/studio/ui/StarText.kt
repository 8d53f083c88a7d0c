package app.zenveto.studio.ui

/**
 * Any code other than exactly "fr" or "es" gets English, including "" and region tags such as
 * "fr-CA".
 */
fun starText(lang: String, en: String, fr: String, es: String): String = when (lang) { "fr" -> fr; "es" -> es; else -> en }
