/*
 * Wraps calculate(task) so thrown exceptions become a failed Result.
 */
package app.zenveto.studio.ui

import app.zenveto.core.doc.MeshModel3D

private fun Result(task: MeshPending3D): Result<MeshModel3D> = runCatching {
  calculate(task)
}
