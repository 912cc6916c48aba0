/*
 * Turns a text payload into a square black-and-white QR bitmap by encoding it with ZXing and
 * copying each matrix cell to one pixel.
 */
package com.bit.bitfiskal.ui.invoice.preview

import android.graphics.Bitmap
import android.graphics.Color
import androidx.core.graphics.createBitmap
import androidx.core.graphics.set
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

object QrCodeBitmapGenerator {

    fun generate(content: String, size: Int = 512): Bitmap {
        val matrix = QRCodeWriter().encode(
            content,
            BarcodeFormat.QR_CODE,
            size,
            size
        )

        val bitmap = createBitmap(size, size, Bitmap.Config.ARGB_8888)
        // Both loops stop at size, so each pixel reads the matrix cell at the same x,y; the
        // default 512 means 262,144 pixel writes.
        for (x in 0 until size) {
            for (y in 0 until size) {
                bitmap[x, y] = if (matrix[x, y]) {
                    Color.BLACK
                } else {
                    Color.WHITE
                }
            }
        }
        return bitmap
    }
}
