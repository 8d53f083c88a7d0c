package app.zenveto.studio.ui

import app.zenveto.core.anim.EvaluatedScene
import app.zenveto.core.anim.Evaluator
import app.zenveto.core.anim.Purpose
import app.zenveto.core.doc.Document
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

/**
 * Evaluates scenes for thumbnails on [Dispatchers.Default] through its own mutex and
 * [Evaluator], holding one of the shared thumbnail slots while it evaluates a
 * [Purpose.Export] scene.
 */
class ThumbnailEvaluator {

    private val mutex = Mutex()

    private val evaluator = Evaluator(64)

    suspend fun evaluate(doc: Document, timeUs: Long): EvaluatedScene =

        withContext(Dispatchers.Default) {

            // Calls on this instance run one at a time through its single evaluator.
            mutex.withLock {

                // Taken after the mutex, so calls queued on this instance hold no shared slot
                // while they wait.
                thumbnailSlots.withPermit {

                    evaluator.evaluate(doc, timeUs, Purpose.Export)
                }
            }
        }
}
