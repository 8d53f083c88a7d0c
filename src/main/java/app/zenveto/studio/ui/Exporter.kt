package app.zenveto.studio.ui

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import app.zenveto.studio.R
import java.io.File

/** Shares an export file to the system share sheet by handing its URI off to [Intent.ACTION_SEND]. */
object Exporter {
    fun share(ctx: Context, file: File, mime: String) {
        // The authority must be the package name plus ".files"; getUriForFile throws for files
        // outside that provider's paths.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", file)
        // Without the read grant, the receiving app cannot open the content URI.
        val send = Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        ctx.startActivity(Intent.createChooser(send, ctx.getString(R.string.export)))
    }
}
