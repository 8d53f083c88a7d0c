/*
 * Reads and sets the app's display language. On API 33+ the choice lives in the system's per-app
 * locales; on older versions it lives in a private preference under the key lang, and set then
 * recreates the activity.
 */
package app.zenveto.studio

import android.app.LocaleManager
import android.content.Context
import android.os.Build
import android.os.LocaleList
import androidx.activity.ComponentActivity

object AppLanguage {
  private const val PREFS = "zenveto.settings"
  val supported = listOf("en", "fr", "es")

  fun saved(ctx: Context): String? =
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("lang", null)

  // On API 33+ the system stores the per-app locale; older versions use the saved preference.
  fun current(ctx: Context): String {
    val language = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // Only the first locale's language part is kept, so a chosen fr-CA reads back as fr, and an
      // empty locale list gives null.
      ctx.getSystemService(LocaleManager::class.java)!!.applicationLocales[0]?.language
    } else {
      saved(ctx)
    }
    // When nothing was chosen, the device's primary configured locale decides.
    return language ?: ctx.resources.configuration.locales[0].language
  }

  fun set(activity: ComponentActivity, tag: String) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      activity.getSystemService(LocaleManager::class.java)!!
        .applicationLocales = LocaleList.forLanguageTags(tag)
    } else {
      activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("lang", tag).apply()
      activity.recreate()
    }
  }
}
