/*
 * Wraps StudioUpdateModel.check as a no-argument function that callers can invoke.
 */
package app.zenveto.studio

private class CheckStudioUpdate(private val receiver: StudioUpdateModel) : () -> Unit {
  override fun invoke() = receiver.check()
}
