/*
 * Holds a prepared import: its rig, staged directory, warnings, mode and target file.
 */
package app.zenveto.studio.ui

import app.zenveto.core.doc.PuppetRig2D

import java.io.File

data class PuppetPendingImport2D(
    val rig: PuppetRig2D,
    val directory: File,
    val warnings: List<String>,
    val mode: String,
    val targetFile: String,
)
