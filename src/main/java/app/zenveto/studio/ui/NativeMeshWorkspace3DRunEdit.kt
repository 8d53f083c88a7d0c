/*
 * Applies an operation to a model's mesh, capturing any thrown exception as a failed Result.
 */
package app.zenveto.studio.ui

import app.zenveto.core.doc.MeshModel3D

/**
 * Exceptions from either the operation or checked() become a failure, and the input model is never
 * modified.
 */
internal fun runEditResult(before: MeshModel3D, operation: (app.zenveto.core.doc.Mesh3D) -> app.zenveto.core.doc.Mesh3D): Result<MeshModel3D> = runCatching {
    before.copy(mesh = operation(before.mesh).checked())
}
