/*
 * Tracks the tutorial step as Compose state, restored from the stored name with Welcome for
 * missing or unknown values; advance saves asynchronously, then updates the state.
 */
package app.zenveto.studio.ui

import android.content.SharedPreferences

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

class FirstRunTutorial(private val preferences: SharedPreferences) {
    var stage by mutableStateOf(
        FirstRunStage.entries.firstOrNull {
            it.name == preferences.getString("stage", null)
        } ?: FirstRunStage.Welcome,
    )
        private set

    fun advance(next: FirstRunStage) {
        preferences.edit().putString("stage", next.name).apply()
        stage = next
    }
}
