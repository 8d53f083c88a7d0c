package app.zenveto.studio

import android.app.Application
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

/** App updates against the stand-in server (stubs/update-server), started here on loopback. */
@RunWith(RobolectricTestRunner::class)
class StudioUpdateModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val updates = File(app.cacheDir, "updates")

    @Before fun setUp() {
        System.setProperty("zenveto.update.manifest", server.manifest)
        // The installed app is build 5, signed by one key; the APK parser is stood in for each download path.
        val signing = Shadow.newInstanceOf(SigningInfo::class.java).also { shadowOf(it).setSignatures(arrayOf(Signature("0a0b0c"))) }
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
            longVersionCode = 5; versionName = "1.0"; signingInfo = signing
        }
        for ((build, version) in listOf(12 to "1.2", 13 to "1.3-beta")) for (ext in listOf("part", "apk")) {
            shadowOf(app.packageManager).setPackageArchiveInfo(File(updates, "zenveto-$build.$ext").path, PackageInfo().apply {
                packageName = app.packageName; versionName = version; longVersionCode = build.toLong()
                applicationInfo = app.applicationInfo; signingInfo = signing
            })
        }
    }

    private fun StudioUpdateModel.await() = apply {
        val end = System.currentTimeMillis() + 20_000
        while (busy && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun checkFindsUpdateAndDismissedNoticeStaysHidden() {
        val model = StudioUpdateModel(app).apply { check() }.await()
        assertEquals("available", model.status)
        assertEquals(13, model.release?.build)
        assertTrue(model.showNotice)
        model.dismissNotice()
        model.setBeta(false)
        model.await()
        assertEquals(12, model.release?.build)
        assertFalse(StudioUpdateModel(app).apply { check() }.await().showNotice)
    }

    @Test fun nonOkAnswerAndRedirectFailTheCheck() {
        for (path in listOf("/releases/missing.json", "/releases/latest.json")) {
            System.setProperty("zenveto.update.manifest", server.manifest.substringBefore("/releases/") + path)
            assertEquals("failed", StudioUpdateModel(app).apply { check() }.await().status)
        }
    }

    @Test fun downloadVerifiesAndWritesApkAndCheckRemovesOldOnes() {
        updates.mkdirs()
        for (build in listOf(4, 5, 7)) File(updates, "zenveto-$build.apk").writeText("old")
        val model = StudioUpdateModel(app).apply { check() }.await()
        assertEquals(listOf("zenveto-7.apk"), updates.list()!!.sorted())
        model.download()
        model.await()
        assertEquals("ready", model.status)
        assertEquals(100, model.downloadPercent)
        assertEquals(File(updates, "zenveto-13.apk"), model.readyFile)
        assertEquals(server.beta.readBytes().toList(), model.readyFile!!.readBytes().toList())
        assertEquals(listOf("zenveto-13.apk", "zenveto-7.apk"), updates.list()!!.sorted())
    }

    @Test fun tamperedOrOversizedDownloadFailsAndLeavesNoFile() {
        val original = server.stable.readBytes()
        try {
            for (served in listOf(original.copyOf().also { it[0] = (it[0] + 1).toByte() }, original + 1)) {
                server.stable.writeBytes(served)
                val model = StudioUpdateModel(app).apply { setBeta(false) }.await()
                assertEquals(12, model.release?.build)
                model.download()
                assertEquals("failed", model.await().status)
                assertTrue(updates.list().isNullOrEmpty())
            }
        } finally {
            server.stable.writeBytes(original)
        }
    }

    class Server(val manifest: String, val stable: File, val beta: File)

    companion object {
        /** Started once per test class: a stable build 12 and a beta build 13; its certificate is trusted here only. */
        val server: Server by lazy {
            val dir = kotlin.io.path.createTempDirectory("update-server").toFile()
            val stable = File(dir, "stable.apk").apply { writeBytes(ByteArray(200_000) { (it % 251).toByte() }) }
            val beta = File(dir, "beta.apk").apply { writeBytes(ByteArray(300_000) { (it % 241).toByte() }) }
            val process = ProcessBuilder(
                File(System.getProperty("java.home"), "bin/java").path, "../stubs/update-server/UpdateServer.java",
                "--dir", dir.path, stable.path, "1.2", "12", "stable", beta.path, "1.3-beta", "13", "beta",
            ).redirectError(ProcessBuilder.Redirect.INHERIT).start()
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            val lines = process.inputStream.bufferedReader().let { r -> List(2) { r.readLine() } }
            val (store, password) = lines[1].removePrefix("truststore ").split(" ")
            val keys = KeyStore.getInstance("PKCS12").apply { File(store).inputStream().use { load(it, password.toCharArray()) } }
            val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }
            HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }.socketFactory)
            Server(lines[0].removePrefix("manifest "), stable, beta)
        }
    }
}
