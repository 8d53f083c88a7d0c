/*
 * Three export sizes, each carrying the string resource ID of its label.
 */
package app.zenveto.studio.ui

import androidx.annotation.StringRes
import app.zenveto.studio.R

enum class ExportSize(@param:StringRes val label: Int) { Small(R.string.size_small), Medium(R.string.size_medium), Large(R.string.size_large) }
