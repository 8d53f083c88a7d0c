/*
 * Builds a no-argument lambda that passes the close callback and the editor state holders to back.
 */
package app.zenveto.studio.ui

import androidx.compose.runtime.MutableState

import java.io.File

internal fun backAction(
    close: () -> Unit,
    recording: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    frames: MutableState<List<File>>,
) = {
    back(close, recording, busy, frames) }
