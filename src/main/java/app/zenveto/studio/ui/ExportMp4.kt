/*
 * Encodes the snapshot frame files into a 480x640, 12 fps MP4 with no audio, using the platform's
 * writeMp4 and writing into the temporary file that ExportRun.toFile supplies.
 */
package app.zenveto.studio.ui

import android.graphics.BitmapFactory

import app.zenveto.core.export.CancelSignal
import app.zenveto.core.export.ExportRun

import java.io.File

internal suspend fun exportMp4(
    mp4: File,
    vm: EditorViewModel,
    snapshot: List<File>,
    cancel: CancelSignal,
) {
    // checkNotNull throws IllegalStateException when there is no platform or when a frame file
    // fails to decode.
    ExportRun.toFile(mp4) { tmp ->
        checkNotNull(vm.platform).writeMp4(
            out = tmp,
            width = 480,
            height = 640,
            fps = 12,
            frames = snapshot.size,
            frameAt = { i ->
                checkNotNull(BitmapFactory.decodeFile(snapshot[i.toInt()].path))
            },
            audio = null,
            progress = {},
            cancel = cancel,
        )
    }
}
