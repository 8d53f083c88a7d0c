/*
 * Lists the available tone pattern kinds, including dot and line variants.
 */
package app.zenveto.core.doc

enum class TonePattern { LegacyDot, DiagonalDot, Horizontal, Vertical, Cross }
