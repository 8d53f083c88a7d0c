package app.zenveto.core.export

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

object ExportRun {
    /** Write through [write] to a hidden partial file, then move it to [target]
     *  only on success. A cancel or error removes the partial and leaves no
     *  half-written final file next to [target]. */
    @Throws(IOException::class)
    fun <T> toFile(target: File, write: (File) -> T): T {
        val dir = target.absoluteFile.parentFile.also { it.mkdirs() }
        val tmp = File(dir, ".${target.name}.part").apply { delete() }
        try {
            val out = write(tmp)
            Files.move(
                tmp.toPath(), target.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
            )
            return out
        } finally {
            tmp.delete()
        }
    }
}
