/*
 * Checks a remote manifest for a newer release of the running app, downloads its APK into the
 * cache, and verifies it before handing the file to an installer. Work runs on the IO dispatcher
 * inside viewModelScope, and the results are written back into observable state on the main
 * thread. SharedPreferences store the beta and automatic settings, the last check time and the
 * last dismissed build. The status string moves from idle to checking, then to none, current,
 * available or ready. From available it moves to downloading and then ready, and a failing check
 * or download sets failed. A download needs a release found by check, and prepareInstall needs
 * status ready.
 */
package app.zenveto.studio

import android.app.Application
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.zenveto.core.update.StudioRelease
import app.zenveto.core.update.StudioUpdates
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StudioUpdateModel(app: Application) : AndroidViewModel(app) {
    private val appContext = app
    private val prefs = app.getSharedPreferences("official-updates", Context.MODE_PRIVATE)
    /**
     * Read once at construction, so installedBuild stays fixed for the life of this model even if
     * a newer build is installed meanwhile.
     */
    private val installed = app.packageManager.getPackageInfo(app.packageName, 0)
    val installedBuild = installed.code()
    val installedVersion = installed.versionName.orEmpty()

    /**
     * One of idle, checking, none, current, available, downloading, ready or failed.
     */
    var status by mutableStateOf("idle")
        private set
    var release by mutableStateOf<StudioRelease?>(null)
        private set
    var downloadPercent by mutableStateOf(0)
        private set
    var includeBeta by mutableStateOf(prefs.getBoolean("include-beta", true))
        private set
    var automatic by mutableStateOf(prefs.getBoolean("automatic", true))
        private set
    var verifyingInstall by mutableStateOf(false)
        private set
    /**
     * Build whose notice was last dismissed, or 0 when none was.
     */
    var noticedBuild by mutableStateOf(prefs.getInt("noticed-build", 0))
        private set
    /**
     * Plain field, not observable state; it is set only after a file has passed both
     * verifications.
     */
    var readyFile: File? = null
        private set

    /**
     * Example: automatic on, status available, release build 120 and noticedBuild 118 shows the
     * notice; after dismissNotice stores 120, it stays hidden until a build above 120 arrives.
     */
    val showNotice get() =
        automatic && (status == "available" || status == "ready") && (release?.build ?: 0) > noticedBuild
    fun dismissNotice() {
        // Without a release, the stored value is kept unchanged.
        noticedBuild = release?.build ?: noticedBuild
        prefs.edit().putInt("noticed-build", noticedBuild).apply()
    }
    /**
     * True while any network or verification work runs; check, download and setBeta return early
     * while it holds.
     */
    val busy get() = status == "checking" || status == "downloading" || verifyingInstall

    fun fail() { status = "failed" }

    fun changeAutomatic(value: Boolean) {
        automatic = value
        prefs.edit().putBoolean("automatic", value).apply()
    }

    fun setBeta(value: Boolean) {
        // Ignored while busy, so the stored channel cannot differ from the one a running check
        // uses; otherwise it saves the choice and checks again on the new channel.
        if (busy) return
        includeBeta = value
        prefs.edit().putBoolean("include-beta", value).apply()
        check()
    }

    /**
     * Reloads both settings from preferences, so values stored since this model was made take
     * effect.
     */
    fun checkIfDue() {
        val beta = prefs.getBoolean("include-beta", true)
        val changed = beta != includeBeta
        includeBeta = beta
        automatic = prefs.getBoolean("automatic", true)
        // A channel switch discards the release found on the old channel, unless an operation is
        // still running.
        if (changed && !busy) { release = null; status = "idle" }
        if (!automatic) return
        // 86_400_000 ms is 24 hours; with no stored last-check the value is 0, so the first call
        // always checks.
        if (changed || System.currentTimeMillis() - prefs.getLong("last-check", 0L) > 86_400_000L) check()
    }

    fun check() {
        if (busy) return
        status = "checking"
        release = null
        readyFile = null
        viewModelScope.launch {
            try {
                val (newRelease, ready) = withContext(Dispatchers.IO) {
                    // A system property can replace the manifest address; the nanoTime query makes
                    // each request URL distinct so intermediate caches cannot answer it.
                    val connection = connection("${System.getProperty("zenveto.update.manifest", MANIFEST_URL)}?check=${System.nanoTime()}")
                    val text = try {
                        connection.inputStream.use { input ->
                            val output = ByteArrayOutputStream()
                            val buffer = ByteArray(4096)
                            while (true) {
                                // Lets cancellation of the scope stop the loop between reads.
                                coroutineContext.ensureActive()
                                val read = input.read(buffer)
                                if (read < 0) break
                                // Caps the manifest at 64 KiB; a larger body throws, which ends in
                                // fail().
                                require(output.size() + read <= 64 * 1024)
                                output.write(buffer, 0, read)
                            }
                            output.toString("UTF-8")
                        }
                    } finally {
                        connection.disconnect()
                    }
                    // May return null, which makes the status none.
                    val latest = StudioUpdates.latest(
                        text,
                        appContext.packageName,
                        Build.VERSION.SDK_INT,
                        includeBeta,
                    )
                    val directory = File(appContext.cacheDir, "updates")
                    // Remove downloaded APKs that are not newer than the installed build
                    directory.listFiles()
                        ?.filter {
                            // Example: with installedBuild 120, zenveto-118.apk and
                            // zenveto-120.apk are deleted and zenveto-121.apk is kept; .part files
                            // never match the pattern.
                            it.isFile && UPDATE_FILE.matches(it.name) &&
                                (it.name.removePrefix("zenveto-").removeSuffix(".apk").toLongOrNull() ?: Long.MAX_VALUE) <= installedBuild
                        }
                        ?.forEach { it.delete() }
                    // Reuse a previously downloaded APK only if it still verifies
                    val cached = latest?.takeIf { it.build > installedBuild }?.let {
                        // If either verification throws, cached becomes null and the status falls
                        // back to available instead of ready.
                        File(directory, "zenveto-${it.build}.apk").takeIf(File::isFile)?.also { file ->
                            runCatching {
                                StudioUpdates.verify(file, it)
                                verifyIdentity(file, it)
                            }.getOrNull() ?: return@let null
                        }
                    }
                    latest to cached
                }
                release = newRelease
                readyFile = ready
                // A release that is not newer than the installed build yields current.
                status = when {
                    newRelease == null -> "none"
                    ready != null -> "ready"
                    newRelease.build > installedBuild -> "available"
                    else -> "current"
                }
                // Written only after a successful check, so after a failure the next checkIfDue
                // tries again.
                prefs.edit().putLong("last-check", System.currentTimeMillis()).apply()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                fail()
            }
        }
    }

    fun download() {
        val current = release ?: return
        // Needs a release from check that is newer than the installed build.
        if (busy || current.build <= installedBuild) return
        status = "downloading"
        downloadPercent = 0
        readyFile = null
        viewModelScope.launch {
            try {
                val file = withContext(Dispatchers.IO) {
                    val directory = File(appContext.cacheDir, "updates").apply { mkdirs() }
                    // The APK is written under a .part name and renamed only after both
                    // verifications pass, so a file named zenveto-<build>.apk has always passed
                    // verification once. The cleanup and reuse during a check depend on that name.
                    val partial = File(directory, "zenveto-${current.build}.part")
                    val destination = File(directory, "zenveto-${current.build}.apk")
                    try {
                        val connection = connection(current.url)
                        try {
                            connection.inputStream.use { input ->
                                partial.outputStream().use { output ->
                                    val buffer = ByteArray(64 * 1024)
                                    var read: Int
                                    var downloaded = 0L
                                    var percent = -1
                                    while (true) {
                                        coroutineContext.ensureActive()
                                        read = input.read(buffer)
                                        if (read < 0) break
                                        downloaded += read
                                        // A body longer than the size in the release is rejected
                                        // before it is written.
                                        require(downloaded <= current.bytes)
                                        output.write(buffer, 0, read)
                                        // Example: bytes 2_000_000 and downloaded 500_000 give 25;
                                        // the state is updated only when this whole percent
                                        // changes.
                                        val nextPercent = (downloaded * 100 / current.bytes).toInt()
                                        if (nextPercent != percent) {
                                            percent = nextPercent
                                            // Observable state is written on the main thread.
                                            withContext(Dispatchers.Main) { downloadPercent = nextPercent }
                                        }
                                    }
                                    // Flushes the data to disk before it is verified and renamed.
                                    output.fd.sync()
                                }
                            }
                        } finally {
                            connection.disconnect()
                        }
                        StudioUpdates.verify(partial, current)
                        verifyIdentity(partial, current)
                        // A failed rename throws; after a successful one, the delete in finally
                        // finds no .part file.
                        require(partial.renameTo(destination))
                        destination
                    } finally {
                        partial.delete()
                    }
                }
                readyFile = file
                status = "ready"
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                fail()
            }
        }
    }

    /**
     * Checks the cached file again right before install, since it may have changed on disk. It
     * throws if the model is busy, not ready, or the file fails verification. verifyingInstall
     * keeps busy true meanwhile.
     */
    suspend fun prepareInstall(): File {
        require(!busy && status == "ready")
        verifyingInstall = true
        return try {
            withContext(Dispatchers.IO) {
                verifyReady()
                readyFile ?: error("No APK")
            }
        } finally {
            verifyingInstall = false
        }
    }

    private fun verifyReady() {
        val current = release ?: error("No release")
        val file = readyFile ?: error("No APK")
        StudioUpdates.verify(file, current)
        verifyIdentity(file, current)
    }

    private fun verifyIdentity(file: File, release: StudioRelease) {
        // From Android P on, signing certificates come from GET_SIGNING_CERTIFICATES; older
        // versions use the deprecated GET_SIGNATURES.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        // Null means the platform could not parse the file as an APK.
        val archive = appContext.packageManager.getPackageArchiveInfo(file.path, flags) ?: error("Invalid APK")
        val current = appContext.packageManager.getPackageInfo(appContext.packageName, flags)
        // The APK must be a newer build of this app, installable here and signed by the same keys
        require(
            archive.packageName == appContext.packageName &&
                archive.versionName == release.version &&
                archive.code() == release.build.toLong() &&
                archive.code() > installedBuild &&
                (archive.applicationInfo?.minSdkVersion ?: Int.MAX_VALUE) <= Build.VERSION.SDK_INT &&
                fingerprints(current).let { it.isNotEmpty() && it == fingerprints(archive) }
        )
    }

    /**
     * longVersionCode exists from P on; older versions only have the int versionCode.
     */
    private fun PackageInfo.code(): Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        longVersionCode
    } else @Suppress("DEPRECATION") versionCode.toLong()

    /**
     * An http URL fails the cast and ends as a failure. With redirects off, any 3xx response is
     * rejected as a non-200 code. Reading responseCode opens the connection here, and identity
     * encoding keeps the body bytes equal to the size in the release.
     */
    private fun connection(url: String) = (URL(url).openConnection() as HttpsURLConnection).apply {
        instanceFollowRedirects = false
        useCaches = false
        connectTimeout = 20_000
        readTimeout = 20_000
        setRequestProperty("Cache-Control", "no-cache")
        setRequestProperty("Accept-Encoding", "identity")
        val code = responseCode
        if (code != HttpURLConnection.HTTP_OK) {
            disconnect()
            error("HTTP $code")
        }
    }

    private companion object {
        const val MANIFEST_URL = "https://updates.example/releases/zenveto-studio.json"
        /**
         * Matches only final APK names, never .part files.
         */
        val UPDATE_FILE = Regex("zenveto-[0-9]+\\.apk")
        /**
         * Returns the set of lowercase hex SHA-256 digests of each signer certificate, so the
         * comparison ignores order. It is empty when no signers are available.
         */
        fun fingerprints(info: PackageInfo): Set<String> {
            val signatures = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.signingInfo?.apkContentsSigners
            } else {
                @Suppress("DEPRECATION")
                info.signatures
            }) ?: return emptySet()
            return signatures.map { signature ->
                MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()).joinToString("") { "%02x".format(it) }
            }.toSet()
        }
    }
}
