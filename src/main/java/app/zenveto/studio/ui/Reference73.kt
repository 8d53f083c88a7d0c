/*
 * Enum with three constants, Current, Specific and Canvas, carrying no data.
 */
package app.zenveto.studio.ui

enum class Reference73 { Current, Specific, Canvas }
