/*
 * Loads the app's own resources through R under Robolectric: a formatted string must resolve for
 * each locale, and a drawable and a font must load. frameLabel builds a context for one language
 * and formats frame_n with 2 and 5, so each assertion compares the localized template after
 * substitution.
 */
package app.zenveto.studio

import android.content.res.Configuration
import androidx.core.content.res.ResourcesCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Locale

/** The app's own res/ through the aapt-generated R: texts per app language, art and fonts. */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun frameLabel(lang: String): String {
        // Copies the application's configuration before changing the locale, so the application
        // itself keeps its own.
        val conf = Configuration(app.resources.configuration).apply { setLocale(Locale(lang)) }
        return app.createConfigurationContext(conf).getString(R.string.frame_n, 2, 5)
    }

    @Test fun textsFollowTheLanguage() {
        assertEquals("Frame 2 of 5", frameLabel("en"))
        assertEquals("Image 2 sur 5", frameLabel("fr"))
        assertEquals("Fotograma 2 de 5", frameLabel("es"))
    }

    @Test fun artAndFontsLoad() {
        assertNotNull(app.getDrawable(R.drawable.zenveto_logo))
        assertNotNull(ResourcesCompat.getFont(app, R.font.lexend_regular))
    }
}
