/*
 * Supplies a PKCS#12 certificate input stream and its password as a char array.
 */
package com.bit.bitfiskal.data.remote

import java.io.FileNotFoundException
import java.io.InputStream

interface FiscalCertificateManager {
    /**
     * Declared to throw FileNotFoundException.
     */
    @Throws(FileNotFoundException::class)
    fun openPkcs12InputStream(): InputStream
    fun certificatePassword(): CharArray
}
