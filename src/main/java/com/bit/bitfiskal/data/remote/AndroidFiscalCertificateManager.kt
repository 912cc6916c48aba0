/*
 * Supplies the provisioned PKCS12 certificate and its password from the path and values kept in
 * ProvisioningStore, and throws IllegalStateException when either is missing. Each call builds a
 * new ProvisioningStore, so it reads whatever is stored at that moment. The companion helpers
 * check for or remove the certificate without needing an instance.
 */
package com.bit.bitfiskal.data.remote

import android.content.Context
import com.bit.bitfiskal.data.local.ProvisioningStore
import java.io.File
import java.io.FileInputStream
import java.io.InputStream

class AndroidFiscalCertificateManager(
    private val context: Context,
    private val password: String? = null
) : FiscalCertificateManager {
    companion object {
        fun hasProvisionedCertificate(context: Context): Boolean {
            val path = ProvisioningStore(context).getCertificateLocalPath() ?: return false
            val file = File(path)
            return file.exists() && file.isFile
        }

        fun clearProvisionedCertificate(context: Context) {
            val store = ProvisioningStore(context)
            val path = store.getCertificateLocalPath()
            if (!path.isNullOrBlank()) {
                // A failed delete is ignored, so the stored path is still cleared even if the file
                // stays on disk.
                runCatching { File(path).delete() }
            }
            store.saveCertificateLocalPath(null)
        }
    }

    override fun openPkcs12InputStream(): InputStream {
        val certificatePath = ProvisioningStore(context).getCertificateLocalPath()
        val file = certificatePath.takeIf { !it.isNullOrBlank() }?.let(::File)
        if (file != null && file.exists() && file.isFile) {
            // The caller owns this stream and must close it.
            return FileInputStream(file)
        }
        throw IllegalStateException("Provisioned PKCS12 certificate not found on device.")
    }

    override fun certificatePassword(): CharArray {
        val store = ProvisioningStore(context)
        // A non-null constructor password always wins, so a blank one throws here even when a
        // stored password exists.
        val effectivePassword = password ?: store.getCertificatePassword()
        if (effectivePassword.isNullOrBlank()) {
            throw IllegalStateException("PKCS12 certificate password is missing.")
        }
        return effectivePassword.toCharArray()
    }
}
