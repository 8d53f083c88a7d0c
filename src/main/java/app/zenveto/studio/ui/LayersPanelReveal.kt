package app.zenveto.studio.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.withFrameNanos

/** Brings the selected row into view after waiting one frame.
 *
 * [withFrameNanos] suspends the coroutine until the next frame before the reveal is requested. */
@OptIn(ExperimentalFoundationApi::class)
internal suspend fun layersPanelReveal(selected: Boolean, reveal: BringIntoViewRequester) {
    // Unselected rows return at once, without waiting a frame.
    if (!selected) return
    withFrameNanos { }
    reveal.bringIntoView()
}
