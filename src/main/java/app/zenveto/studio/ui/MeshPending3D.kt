/*
 * Bundles a base model and an action name with optional indices and face, vector, amount and axis
 * parameters.
 */
package app.zenveto.studio.ui

import app.zenveto.core.doc.MeshModel3D
import app.zenveto.core.doc.V3

private data class MeshPending3D(
    val base: MeshModel3D,
    val action: String,
    val indices: Set<Int>?,
    val face: Int = -1,
    val values: V3 = V3(0.0, 0.0, 0.0),
    val amount: Double = 0.25,
    val axis: Int = 0,
)
