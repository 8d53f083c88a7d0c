/*
 * Checks every Adventure. Its starter and finished projects must pass Validation.check with no
 * findings, it must have lessons, and a mid-course comparison must hold nodes. A second test
 * checks that animated jewels start from their rest position.
 */
package app.zenveto.core.learn

import app.zenveto.core.anim.Evaluator
import app.zenveto.core.doc.Tree
import app.zenveto.core.doc.Validation
import app.zenveto.core.geom.Vec2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AdventureTest {
    @Test fun everyAdventureBuildsValidStarterAndReferenceProjects() {
        for (adventure in Adventure.entries) {
            for (finished in listOf(false, true)) {
                val doc = adventure.project(finished, "fr")
                // An empty list of findings means the document is valid.
                assertEquals("$adventure finished=$finished", emptyList<Any>(), Validation.check(doc))
            }
            assertTrue(adventure.lessons.isNotEmpty())
            // Integer division picks the middle lesson, which is 0 when there is a single lesson.
            val step = adventure.lessons.size / 2
            assertTrue(adventure.comparison(step, after = true, language = "es").nodes.isNotEmpty())
        }
    }

    @Test fun referenceJewelsBobAroundWhereTheyStand() {
        val doc = Adventure.Pico.project(finished = true, language = "en")
        val jewel = Tree.walk(doc.nodes).first { it.name.endsWith("atmospheric jewel 0") }
        // At time 0 the evaluated world position of the jewel's origin must match the static tree
        // transform, so its bobbing starts from where it stands.
        val y = Evaluator().evaluate(doc, 0).world.getValue(jewel.id).apply(Vec2.ZERO).y
        assertEquals(Tree.worldMatrix(doc.nodes, jewel.id).apply(Vec2.ZERO).y, y, 1e-6)
    }
}
