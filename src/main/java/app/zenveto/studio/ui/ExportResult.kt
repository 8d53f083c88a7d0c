package app.zenveto.studio.ui

import java.io.File

/** What a finished export produced.
 *
 * [file] is the written artifact.
 *
 * [mime] is its MIME type.
 *
 * [note] is an optional pair of values attached to the result; null when there is none. */
data class ExportResult(val file: File, val mime: String, val note: Pair<Int, Int>? = null)
