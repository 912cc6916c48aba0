/*
 * Downloads a file by HTTP GET into the app's files directory and returns its absolute path; a
 * non-2xx status throws before anything is written.
 */
package com.bit.bitfiskal.data.remote

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

object CertificateDownloader {

    fun downloadPkcs12(
        context: Context,
        downloadUrl: String,
        fileName: String = "provisioned_certificate.p12"
    ): String {
        val url = URL(downloadUrl)

        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            // Timeouts are in milliseconds: 20 s to connect and 30 s for reads.
            connectTimeout = 20000
            readTimeout = 30000
            doInput = true
        }

        connection.connect()

        if (connection.responseCode !in 200..299) {
            throw IllegalStateException(
                "Certificate download failed: HTTP ${connection.responseCode}"
            )
        }

        // An existing file with this name is overwritten, so repeated calls with the default name
        // replace the same file.
        val targetFile = File(context.filesDir, fileName)

        connection.inputStream.use { input ->
            targetFile.outputStream().use { output ->
                input.copyTo(output)
            }
        }

        connection.disconnect()

        return targetFile.absolutePath
    }
}
