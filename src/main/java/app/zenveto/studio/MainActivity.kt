/*
 * Hosts the app's Compose UI in one activity that holds an editor view model and an update view
 * model, both kept across configuration changes. The editor model's screen value chooses between
 * the gallery and the editor, and its back state decides whether a system back press is consumed.
 * Language choices go through AppLanguage, whose current tag also picks the English, French or
 * Spanish strings of the update dialog. Lifecycle callbacks feed the editor model: a platform
 * object is attached on create and cleared on destroy, gestures are cancelled on touch cancel and
 * on stop, and work is paused and saved when the activity stops.
 */
package app.zenveto.studio

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import app.zenveto.studio.ui.ZenvetoTheme
import app.zenveto.studio.ui.EditorScreen
import app.zenveto.studio.ui.EditorViewModel
import app.zenveto.studio.ui.GalleryScreen
import app.zenveto.studio.ui.Screen
import java.util.Locale

class MainActivity : ComponentActivity() {
    private val vm: EditorViewModel by viewModels()
    private val updates: StudioUpdateModel by viewModels()

    // Below Android 13, apply the saved language tag to the base context.
    override fun attachBaseContext(base: Context) {
        // From Android 13 on, and when no tag is saved, the base context is attached unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            val tag = AppLanguage.saved(base)
            if (tag != null) {
                val config = Configuration(base.resources.configuration)
                config.setLocale(Locale.forLanguageTag(tag))
                // The locale is set on a copy of the resources configuration, and the wrapped
                // context replaces the base; the return skips the plain attach below.
                super.attachBaseContext(base.createConfigurationContext(config))
                return
            }
        }
        super.attachBaseContext(base)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model outlives each activity instance, so every onCreate attaches a fresh
        // platform bound to this activity, and onDestroy clears it.
        vm.platform = AndroidPlatform(this, vm)

        enableEdgeToEdge()

        setContent {
            ZenvetoTheme(dark = isSystemInDarkTheme()) {
                // in-app back navigation
                BackHandler(enabled = vm.canGoBack()) { vm.back() }
                when (vm.screen) {
                    Screen.Gallery -> GalleryScreen(vm, onLanguage = { AppLanguage.set(this, it) }, currentLanguage = AppLanguage.current(this))
                    Screen.Editor -> EditorScreen(
                        vm = vm,
                        onExport = vm::openExport,
                        onSetLanguage = { tag -> AppLanguage.set(this@MainActivity, tag) },
                        currentLang = AppLanguage.current(this@MainActivity),
                    )
                }
                // The notice is shown only on the gallery while learningOpen is false; every
                // button and an outside dismiss call dismissNotice.
                if (vm.screen == Screen.Gallery && !vm.learningOpen && updates.showNotice) {
                    val activeLang = AppLanguage.current(this@MainActivity)
                    AlertDialog(
                        onDismissRequest = { updates.dismissNotice() },
                        confirmButton = { TextButton(onClick = { updates.dismissNotice(); vm.openAppUpdates() }) { Text(tr(activeLang, "Review update", "Voir la mise à jour", "Ver actualización")) } },
                        dismissButton = { TextButton(onClick = { updates.dismissNotice() }) { Text(tr(activeLang, "Later", "Plus tard", "Más tarde")) } },
                        title = { Text(tr(activeLang, "Zenveto update available", "Mise à jour Zenveto disponible", "Actualización de Zenveto disponible")) },
                        text = { Text("${updates.release?.version} · ${updates.release?.build} · ${if (updates.release?.channel == "stable") tr(activeLang, "Stable", "Stable", "Estable") else tr(activeLang, "Beta", "Bêta", "Beta")}") }
                    )
                }
            }
        }
    }

    /**
     * Tags other than "fr" and "es" fall back to English, so "de" returns the english argument.
     */
    private fun tr(lang: String, english: String, french: String, spanish: String): String =
        when (lang) { "fr" -> french; "es" -> spanish; else -> english }

    override fun onStart() {
        super.onStart()
        // Runs on every start, including a return from the background; the update model decides
        // whether a check is due.
        updates.checkIfDue()
    }

    // Cancel any in-progress gesture when the system cancels the touch stream.
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_CANCEL) vm.cancelGesture()
        return super.dispatchTouchEvent(event)
    }

    override fun onStop() {
        vm.cancelGesture()
        // The gesture is cancelled before super.onStop, then the model pauses and flushes its
        // save.
        super.onStop(); vm.pauseForBackground(); vm.flushSave()
    }
    override fun onDestroy() {
        vm.pauseForBackground()
        vm.platform = null
        super.onDestroy()
    }
}
