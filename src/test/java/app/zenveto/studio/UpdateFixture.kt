package app.zenveto.studio

import android.app.Application
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.io.File
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

/** The stand-in update server (stubs/update-server) on loopback, trusted by this test JVM only, and the app it serves. */
object UpdateFixture {
    class Server(val manifest: String, val stable: File, val beta: File)

    /** Started once per test JVM: a stable build 12 and a beta build 13. */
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

    /** Points the app at the server; the installed app (the manifest's 1.0, build 1) is signed by one key; the APK parser is stood in for each download path. */
    fun install(app: Application) {
        System.setProperty("zenveto.update.manifest", server.manifest)
        val signing = Shadow.newInstanceOf(SigningInfo::class.java).also { shadowOf(it).setSignatures(arrayOf(Signature("0a0b0c"))) }
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
            signingInfo = signing
        }
        val updates = File(app.cacheDir, "updates")
        for ((build, version) in listOf(12 to "1.2", 13 to "1.3-beta")) for (ext in listOf("part", "apk")) {
            shadowOf(app.packageManager).setPackageArchiveInfo(File(updates, "zenveto-$build.$ext").path, PackageInfo().apply {
                packageName = app.packageName; versionName = version; longVersionCode = build.toLong()
                applicationInfo = app.applicationInfo; signingInfo = signing
            })
        }
    }
}
