/*
 * Checks that LessonProgressStore writes LessonProgress to a file and reads it back through a new
 * store. It also checks that saved mission ids map to step indexes of the current order, and that
 * an unparsable file falls back to fresh progress.
 */
package app.zenveto.core.learn

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Test

class LessonProgressStoreTest {
    /**
     * One temporary directory serves the class; each test writes its own file name.
     */
    private val dir = Files.createTempDirectory("progress").toFile()

    @Test fun confirmedStepsSurviveANewStore() {
        val file = File(dir, "pico.json")
        // Two confirms from step 0 give step 2, with steps 0 and 1 completed.
        LessonProgressStore(file).save(LessonProgress("p1").confirm().confirm())
        val back = LessonProgressStore(file).load()
        assertEquals(2, back.step)
        assertEquals(setOf(0, 1), back.completed)
    }

    @Test fun episodeRecordMapsMissionIdsBackToSteps() {
        val file = File(dir, "episode.json")
        // Step 2 is mission "c", and completed steps 0 and 2 are "a" and "c".
        LessonProgressStore(file, listOf("a", "b", "c")).save(LessonProgress("e", 2, setOf(0, 2)))
        // In the new order "c" is index 0 and "a" is index 1, so step becomes 0 and completed
        // becomes {0, 1}.
        val reordered = LessonProgressStore(file, listOf("c", "a", "b")).load()
        assertEquals(0, reordered.step)
        assertEquals(setOf(0, 1), reordered.completed)
    }

    @Test fun unreadableFileGivesFreshProgress() {
        val file = File(dir, "broken.json").apply { writeText("{not json") }
        // Malformed JSON gives default progress instead of an exception.
        assertEquals(LessonProgress(), LessonProgressStore(file).load())
    }
}
