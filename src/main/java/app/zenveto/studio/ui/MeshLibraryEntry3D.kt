/*
 * Pairs a mesh model with a file.
 */
package app.zenveto.studio.ui

import app.zenveto.core.doc.MeshModel3D
import java.io.File

private data class MeshLibraryEntry3D(val file: File, val model: MeshModel3D)
