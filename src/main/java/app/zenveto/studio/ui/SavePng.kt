/*
 * Writes a bitmap to a file as PNG, then recycles it even if the write fails.
 */
package app.zenveto.studio.ui

import android.graphics.Bitmap

import java.io.File
import java.io.FileOutputStream

private suspend fun savePng(f: File, bitmap: Bitmap) {
    try {
        FileOutputStream(f).use { out ->
            val ok = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            // Turns a false compress result into IllegalStateException.
            check(ok)
        }
    } finally {
        bitmap.recycle()
    }
}
