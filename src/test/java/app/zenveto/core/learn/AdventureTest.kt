package app.zenveto.core.learn

import app.zenveto.core.doc.Validation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AdventureTest {
    @Test fun everyAdventureBuildsValidStarterAndReferenceProjects() {
        for (adventure in Adventure.entries) {
            for (finished in listOf(false, true)) {
                val doc = adventure.project(finished, "fr")
                assertEquals("$adventure finished=$finished", emptyList<Any>(), Validation.check(doc))
            }
            assertTrue(adventure.lessons.isNotEmpty())
            val step = adventure.lessons.size / 2
            assertTrue(adventure.comparison(step, after = true, language = "es").nodes.isNotEmpty())
        }
    }
}
