/*
 * Tracks a lesson's current step and completed step indices, ten points each.
 */
package app.zenveto.core.learn

import kotlinx.serialization.Serializable

@Serializable data class LessonProgress(val projectId: String = "", val step: Int = 0, val completed: Set<Int> = emptySet()) {
    val earnedBadge get() = completed.size == 16; val points get() = completed.size * 10
    fun normalized(count: Int = 16): LessonProgress { require(count > 0); return copy(step = step.coerceIn(0, count - 1), completed = completed.filter { it in 0 until count }.toSet()) }
    fun hasEarnedBadge(count: Int = 16): Boolean { require(count > 0); return (0 until count).all(completed::contains) }
    /**
     * Clamps first so out-of-range indices drop; at the last step, e.g. 15 of 16, step stays 15
     * and 15 is added.
     */
    fun confirm(count: Int = 16) = normalized(count).let { safe -> safe.copy(step = (safe.step + 1).coerceAtMost(count - 1), completed = safe.completed + safe.step) }
}
