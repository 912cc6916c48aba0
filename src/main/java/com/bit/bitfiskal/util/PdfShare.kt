package com.bit.bitfiskal.util

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

/**
 * Offers a PDF from the cache dir to other apps (mail, messaging, storage) through the app's
 * FileProvider; PdfPrint is the print-side counterpart.
 */
object PdfShare {
    const val AUTHORITY = "com.bit.bitfiskal.fileprovider"

    fun share(context: Context, file: File) {
        // Throws IllegalArgumentException when the file lies outside the paths configured for this
        // authority. AUTHORITY has to match the provider declared in the manifest.
        val uri = FileProvider.getUriForFile(context, AUTHORITY, file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, file.name)
            // Without the read grant the receiving app cannot open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // NEW_TASK lets this start from a non-activity context.
        context.startActivity(
            Intent.createChooser(send, "Pošalji PDF").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
