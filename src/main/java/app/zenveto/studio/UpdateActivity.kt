/*
 * Shows the app's update screen and turns the state held in StudioUpdateModel into text, switches
 * and buttons. The model's status string picks the status message and whether the main button
 * downloads or installs, and its busy flag disables most controls and shows a progress bar. An
 * update check runs once when the activity is first created, and later only when the user taps the
 * check button. Installing needs Android's permission to install unknown apps; once granted, the
 * model prepares the file, which is handed to the system installer through a FileProvider content
 * URI, and any failure is reported back through model.fail().
 */
package app.zenveto.studio

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.Image
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import app.zenveto.studio.ui.ZenvetoTheme
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class UpdateActivity : ComponentActivity() {
    /**
     * The ViewModel outlives configuration changes such as rotation, so status, release and
     * progress survive the recreated activity without a new check.
     */
    private val model: StudioUpdateModel by viewModels()
    /**
     * The locale has to be set here, before the activity reads any resources; a null saved tag, or
     * API 33 and above, leaves the base context unchanged.
     */
    override fun attachBaseContext(base: Context) {
        val tag = AppLanguage.saved(base)
        // Before API 33 the saved app language is applied to the context by hand.
        if (Build.VERSION.SDK_INT < 33 && tag != null) {
            // A copy of the configuration is changed so the base context's own configuration is
            // not modified.
            val c = Configuration(base.resources.configuration)
            c.setLocale(Locale.forLanguageTag(tag))
            super.attachBaseContext(base.createConfigurationContext(c))
        } else super.attachBaseContext(base)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // A restored instance has a non-null bundle, so rotating the screen does not start a
        // second check.
        if (savedInstanceState == null) model.check()
        setContent {
            ZenvetoTheme(isSystemInDarkTheme()) {
                val lang = AppLanguage.current(this)
                // Picks the text for the current app language, English otherwise.
                fun t(en: String, fr: String, es: String) =
                    if (lang == "fr") fr else if (lang == "es") es else en
                Surface {
                    Column(
                        Modifier.fillMaxSize()
                            .systemBarsPadding()
                            .padding(20.dp),
                    ) {
                        // The title takes all remaining width through weight(1f), which pushes the
                        // close button to the end; closing only finishes the activity and leaves
                        // the model alone.
                        Row(Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start) {
                            Text(
                                t("App updates", "Mises à jour", "Actualizaciones"),
                                modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.headlineSmall,
                            )
                            TextButton(onClick = { finish() }) {
                                Text(t("Close", "Fermer", "Cerrar"))
                            }
                        }
                        // This column takes all the height between the header and the bottom
                        // button row, so only the details scroll and the action buttons stay on
                        // screen.
                        Column(
                            Modifier.weight(1f).verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            Image(
                                painterResource(R.drawable.zenveto_logo),
                                null,
                                Modifier.fillMaxWidth().height(70.dp),
                            )
                            Text(
                                "Zenveto by EXAMPLE LABS",
                                fontWeight = FontWeight.SemiBold,
                            )
                            Text(
                                t(
                                    "Installed",
                                    "Installée",
                                    "Instalada",
                                ) + ": ${model.installedVersion} · ${model.installedBuild}",
                            )
                            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    t(
                                        "Include beta releases",
                                        "Inclure les versions bêta",
                                        "Incluir versiones beta",
                                    ),
                                    modifier = Modifier.weight(1f),
                                )
                                // The beta switch is locked while the model is busy, so the
                                // channel cannot change during a check or download.
                                Switch(
                                    checked = model.includeBeta,
                                    onCheckedChange = model::setBeta,
                                    enabled = !model.busy,
                                )
                            }
                            Row(
                                Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    t(
                                        "Check daily when opening Zenveto",
                                        "Vérifier chaque jour à l’ouverture",
                                        "Buscar cada día al abrir Zenveto",
                                    ),
                                    modifier = Modifier.weight(1f),
                                )
                                // Unlike the beta switch, this one stays enabled while busy,
                                // because it does not depend on a check or download in progress.
                                Switch(
                                    checked = model.automatic,
                                    onCheckedChange = model::changeAutomatic,
                                )
                            }
                            // Only the seven listed status strings get their own message; any
                            // other value, such as the state before the first check, falls through
                            // to the neutral prompt.
                            Text(when (model.status) {
                                "checking" -> t("Checking the official catalogue…",
                                    "Recherche dans le catalogue officiel…",
                                    "Buscando en el catálogo oficial…")
                                "current" -> t("You have the latest compatible build for this choice.",
                                    "Tu as la dernière version compatible pour ce choix.",
                                    "Tienes la última versión compatible para esta opción.")
                                "available" -> t("A newer compatible build is available.",
                                    "Une version compatible plus récente est disponible.",
                                    "Hay una versión compatible más reciente.")
                                "none" -> t(
                                    "No compatible release is published for this choice. Your installed app is kept.",
                                    "Aucune version compatible publiée pour ce choix. Ton application reste installée.",
                                    "No hay una versión compatible publicada para esta opción. Tu aplicación se conserva.",
                                )
                                "downloading" -> t(
                                    "Downloading and verifying…",
                                    "Téléchargement et vérification…",
                                    "Descargando y verificando…",
                                )
                                "ready" -> t(
                                    "Verified download ready. Tap Install update. Android will ask for approval.",
                                    "Téléchargement vérifié. Touche Installer. Android demandera ton accord.",
                                    "Descarga verificada. Toca Instalar. Android pedirá tu aprobación.",
                                )
                                "failed" -> t(
                                    "Update failed verification or connection. Nothing was installed. Retry or use the official browser download.",
                                    "Échec de connexion ou de vérification. Rien n’a été installé. Réessaie ou utilise le téléchargement officiel.",
                                    "Falló la conexión o verificación. No se instaló nada. Reintenta o usa la descarga oficial.",
                                )
                                else -> t(
                                    "Check for a newer official build. No drawing is uploaded.",
                                    "Recherche une version officielle récente. Aucun dessin n’est envoyé.",
                                    "Busca una versión oficial reciente. No se envían dibujos.",
                                )
                            }, fontWeight = FontWeight.Medium)
                            // The bar is shown whenever the model is busy, whatever the status,
                            // but the percentage appears only in the downloading state.
                            if (model.busy) {
                                LinearProgressIndicator(Modifier.fillMaxWidth())
                            }
                            if (model.status == "downloading") {
                                Text("${model.downloadPercent}%")
                            }
                            // Release details appear whenever the model holds a release, including
                            // one that is not newer than the installed build, such as when the
                            // status is current.
                            model.release?.let { r ->
                                val badge = t(
                                    if (r.channel == "stable") "STABLE" else "BETA",
                                    if (r.channel == "stable") "STABLE" else "BÊTA",
                                    if (r.channel == "stable") "ESTABLE" else "BETA",
                                )
                                // Size is in decimal megabytes: 12_345_678 bytes gives 12.3 MB.
                                // The format uses the default locale, so the decimal separator may
                                // be a comma.
                                Text(
                                    "$badge · ${r.version} · ${r.build} · ${"%.1f".format(r.bytes / 1_000_000.0)} MB",
                                    fontWeight = FontWeight.Bold,
                                )
                                Text("SHA-256\n${r.sha256}", style = MaterialTheme.typography.bodySmall)
                            }
                            // This hint matches install(), which opens the permission settings and
                            // returns without installing, so the user has to tap the button a
                            // second time.
                            if (model.status == "ready") {
                                Text(
                                    t(
                                        "If Android asks, review the permission for Zenveto only, then return here and tap Install update again.",
                                        "Si Android le demande, vérifie l’autorisation pour Zenveto uniquement, puis reviens toucher Installer.",
                                        "Si Android lo pide, revisa el permiso solo para Zenveto y vuelve a tocar Instalar.",
                                    ),
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            Text(
                                t(
                                    "Only the same app package and signing identity can update this install. Drawings stay on this device. No automatic installation or security bypass.",
                                    "Seuls le même paquet et la même signature peuvent mettre à jour cette installation. Les dessins restent sur cet appareil. Aucune installation automatique ni contournement de sécurité.",
                                    "Solo el mismo paquete y firma pueden actualizar esta instalación. Los dibujos quedan en este dispositivo. Sin instalación automática ni omitir la seguridad.",
                                ),
                                style = MaterialTheme.typography.bodySmall,
                            )
                            Text(
                                t(
                                    "Current development builds use a development key and are not Google Play releases. Android may show a warning.",
                                    "Les versions de développement utilisent une clé de développement et ne viennent pas de Google Play. Android peut afficher un avertissement.",
                                    "Las versiones de desarrollo usan una clave de desarrollo y no proceden de Google Play. Android puede mostrar una advertencia.",
                                ),
                                style = MaterialTheme.typography.bodySmall,
                            )
                            // The browser link shows only when the release build is strictly
                            // higher than the installed one; "== true" turns a missing release
                            // into false. With build 41 installed, release 42 shows it and release
                            // 41 hides it.
                            if (model.release?.let { it.build > model.installedBuild } == true) {
                                TextButton(onClick = ::openBrowser, enabled = !model.busy) {
                                    Text(t(
                                        "Download in browser instead",
                                        "Télécharger dans le navigateur",
                                        "Descargar en el navegador",
                                    ))
                                }
                            }
                        }
                        // This row sits outside the scrolling column, so the check and download
                        // buttons stay visible at the bottom.
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Checking is blocked while busy, so a new check cannot overlap a
                            // running check or download.
                            OutlinedButton(
                                onClick = model::check,
                                modifier = Modifier.weight(1f),
                                enabled = !model.busy,
                            ) {
                                Text(t("Check updates", "Rechercher", "Buscar"))
                            }
                            model.release?.let {
                                // The same strictly-newer test as the browser link, so downloading
                                // or installing an equal or older build is never offered.
                                if (it.build > model.installedBuild) {
                                    // One button does both steps: in the ready state it starts
                                    // installation, in any other state it asks the model to
                                    // download. The label below follows the same test.
                                    Button(
                                        onClick = {
                                            if (model.status == "ready") install()
                                            else model.download()
                                        },
                                        modifier = Modifier.weight(1f),
                                        enabled = !model.busy,
                                    ) {
                                        Text(if (model.status == "ready") {
                                            t("Install update", "Installer", "Instalar")
                                        } else {
                                            t("Download update", "Télécharger", "Descargar")
                                        })
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Without a release it does nothing. If no app can open the release URL, startActivity throws
     * and the error becomes a failed state instead of a crash.
     */
    private fun openBrowser() {
        val r = model.release ?: return
        try {
            // CATEGORY_BROWSABLE limits the choice to activities that can safely be opened from a
            // link, such as a browser.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(r.url))
                .addCategory(Intent.CATEGORY_BROWSABLE))
        } catch (_: Exception) {
            model.fail()
        }
    }

    /**
     * Does nothing until the model has a ready file. When the app may not yet install packages, it
     * opens the settings page for this package and stops there. Otherwise the install steps run in
     * a coroutine tied to the activity's lifecycle.
     */
    private fun install() {
        if (model.readyFile == null) return
        try {
        // canRequestPackageInstalls reports whether the user has allowed this app to install
        // unknown apps; without that, the installer intent would be refused.
        if (!packageManager.canRequestPackageInstalls()) {
            startActivity(
                Intent(
                    android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:$packageName"),
                )
            )
            return
        }
        // lifecycleScope cancels this coroutine when the activity is destroyed, so a late result
        // cannot start an activity that is gone.
        lifecycleScope.launch {
            try {
                val file = model.prepareInstall()
                // The authority has to match a FileProvider declared for this package, and the
                // file must lie in one of that provider's configured paths; otherwise
                // getUriForFile throws and the catch below reports a failure.
                val uri = FileProvider.getUriForFile(this@UpdateActivity, "$packageName.files", file)
                // The read grant lets the system installer open the content URI, since it cannot
                // read this app's private files directly.
                startActivity(Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                // Any error while preparing the file, building the URI or starting the installer
                // becomes the failed state, whose message says nothing was installed.
                model.fail()
            }
        }
        } catch (_: Exception) { model.fail() }
    }
}
