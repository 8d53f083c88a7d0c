/*
 * Stores lesson progress as JSON in one file. Without mission ids the progress object is written
 * as is; with them, an episode record names the current and completed missions by id, converted to
 * and from numeric indexes. Loading never throws and falls back to a fresh LessonProgress on any
 * failure; saving writes a synced temp file, then moves it over the target.
 */
package app.zenveto.core.learn

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/** Atomic JSON persistence for lesson progress, with optional episode mapping. */
class LessonProgressStore(
    private val file: File,
    private val missionIds: List<String> = emptyList(),
) {
    private val json = Json { ignoreUnknownKeys = true }

    init {
        // Ids must be non-blank and unique because loading maps each id to its index; otherwise
        // construction throws IllegalArgumentException.
        require(missionIds.all { it.isNotBlank() } && missionIds.size == missionIds.toSet().size) {
            "missionIds must be unique"
        }
    }

    private val episode get() = missionIds.isNotEmpty()

    @Synchronized
    fun load(): LessonProgress = if (episode) loadEpisode() else loadLegacy()

    private fun loadLegacy(): LessonProgress = runCatching {
        json.decodeFromString<LessonProgress>(file.readText()).normalized()
    }.getOrElse { LessonProgress() }

    private fun loadEpisode(): LessonProgress = runCatching {
        val record = json.decodeFromString<EpisodeProgressRecord>(file.readText())
        val idx = missionIds.withIndex().associate { it.value to it.index }
        // Ids no longer in missionIds are dropped, and an unknown current mission falls back to
        // step 0.
        val completed = record.completedMissionIds.mapNotNull { idx[it] }.toSet()
        val step = idx[record.missionId] ?: 0
        LessonProgress(record.projectId, step, completed).normalized(missionIds.size)
    }.getOrElse { LessonProgress() }

    @Synchronized
    @Throws(IOException::class)
    fun save(value: LessonProgress) {
        if (episode) saveEpisode(value) else saveLegacy(value)
    }

    @Throws(IOException::class)
    private fun saveLegacy(value: LessonProgress) = atomicWrite {
        json.encodeToString(LessonProgress.serializer(), value.normalized())
    }

    @Throws(IOException::class)
    private fun saveEpisode(value: LessonProgress) {
        val completed = LinkedHashSet<String>()
        for (i in value.completed) {
            missionIds.getOrNull(i.toInt())?.let { completed.add(it) }
        }
        // Clamps the step to a valid index: with three ids, step 5 saves the third id.
        val step = value.step.coerceIn(0, missionIds.size - 1)
        val mid = if (step in missionIds.indices) missionIds[step] else ""
        val record = EpisodeProgressRecord(value.projectId, mid, completed)
        atomicWrite { json.encodeToString(EpisodeProgressRecord.serializer(), record) }
    }

    @Throws(IOException::class)
    private fun atomicWrite(content: () -> String) {
        val dir = file.absoluteFile.parentFile
        dir.mkdirs()
        // The temp file sits beside the target, so the move stays on one file system and can be
        // atomic.
        val temp = Files.createTempFile(dir.toPath(), ".lesson-", ".tmp")
        try {
            FileOutputStream(temp.toFile()).use { out ->
                out.write(content().toByteArray(Charsets.UTF_8))
                // Forces the bytes to storage before the move makes them visible.
                out.fd.sync()
            }
            try {
                Files.move(temp, file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            } catch (e: AtomicMoveNotSupportedException) {
                Files.move(temp, file.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            // After a successful move the temp path is gone, so this only removes it when writing
            // or moving failed.
            Files.deleteIfExists(temp)
        }
    }
}
