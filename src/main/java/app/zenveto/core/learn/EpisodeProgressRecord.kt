/*
 * Serializable episode progress: project, current mission and completed mission IDs, all
 * defaulting to empty.
 */
package app.zenveto.core.learn

import kotlinx.serialization.Serializable

@Serializable data class EpisodeProgressRecord(
    val projectId: String = "",
    val missionId: String = "",
    val completedMissionIds: Set<String> = emptySet()
)
