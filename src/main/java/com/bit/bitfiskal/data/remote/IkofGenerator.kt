/*
 * Derives an invoice's IIC pair: pipe-joined fields are signed with SHA256withRSA, and the MD5 of
 * that signature becomes the IIC; both are uppercase hex.
 */
package com.bit.bitfiskal.data.remote

import java.math.BigDecimal
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.util.Locale

object IkofGenerator {
    // Generate IIC and IIC signature for invoice request.
    fun generateIkof(
        issuerTin: String,
        issueDateTime: String,
        invoiceOrdNum: Long,
        businUnitCode: String,
        tcrCode: String,
        softCode: String,
        totalPrice: BigDecimal,
        privateKey: PrivateKey
    ): IkofResult {
        // Precondition: at most two decimals, else setScale(2) throws ArithmeticException; 12.5
        // becomes "12.50".
        val totalPriceStr = totalPrice.setScale(2).toPlainString()
        val stringToSign = "$issuerTin|$issueDateTime|$invoiceOrdNum|$businUnitCode|$tcrCode|$softCode|$totalPriceStr"

        val signature = Signature.getInstance("SHA256withRSA")
        signature.initSign(privateKey)
        signature.update(stringToSign.toByteArray(Charsets.UTF_8))
        val signedBytes = signature.sign()

        val iicSignature = toHexUpper(signedBytes)
        // Hashing the signature bytes, not the string, yields 16 bytes, so 32 hex characters.
        val md5Bytes = MessageDigest.getInstance("MD5").digest(signedBytes)
        
        return IkofResult(
            iic = toHexUpper(md5Bytes),
            iicSignature = iicSignature
        )
    }

    private fun toHexUpper(bytes: ByteArray): String {
        // Each byte prints as two digits, e.g. 10 becomes "0A".
        return bytes.joinToString("") { "%02X".format(Locale.US, it) }
    }
}
