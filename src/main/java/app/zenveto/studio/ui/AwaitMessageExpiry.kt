package app.zenveto.studio.ui

import kotlinx.coroutines.delay

/** Clear the message after its display time, unless a newer one has
 *  taken its place. */
internal suspend fun EditorViewModel.awaitMessageExpiry(undoAction: (() -> Unit)?, seq: Int) {
    // Longer with an undo action, so there is time to use it.
    delay(if (undoAction != null) 4500L else 3200L)
    // If messageSeq has changed, another message replaced this one, so it is left as is.
    if (messageSeq == seq) message = null
}
