/*
 * Builds raw ESC/POS command byte arrays for a receipt printer: text formatting, line feeds, text
 * encoding, QR code setup and printing, and raster images. Each function returns a separate array
 * that the caller concatenates and sends. For a QR code, the model, module size and
 * error-correction arrays configure the symbol, qrStore loads its data, and qrPrint prints what
 * was stored. Bitmaps are padded with centerBitmapOnCanvas and then encoded by bitmapToEscPos.
 */
package com.bit.bitfiskal.util

import android.graphics.Bitmap
import android.graphics.Canvas
import java.nio.charset.Charset

object EscPosReceiptPrinter {

    private const val ESC = 27
    private const val GS = 29

    fun initialize(): ByteArray = byteArrayOf(
        ESC.toByte(),
        '@'.code.toByte()
    )

    fun alignLeft(): ByteArray = byteArrayOf(
        ESC.toByte(),
        'a'.code.toByte(),
        0
    )

    fun alignCenter(): ByteArray = byteArrayOf(
        ESC.toByte(),
        'a'.code.toByte(),
        1
    )

    fun boldOn(): ByteArray = byteArrayOf(
        ESC.toByte(),
        'E'.code.toByte(),
        1
    )

    fun boldOff(): ByteArray = byteArrayOf(
        ESC.toByte(),
        'E'.code.toByte(),
        0
    )

    fun feed(lines: Int): ByteArray = byteArrayOf(
        ESC.toByte(),
        'd'.code.toByte(),
        lines.toByte()
    )

    fun textBytes(
        text: String,
        charsetName: String = "CP852"
    ): ByteArray {
        // Charset.forName throws for a name the runtime does not support. Characters the charset
        // cannot encode are replaced rather than causing a failure.
        val charset = Charset.forName(charsetName)
        return text.toByteArray(charset)
    }

    fun qrModel2(): ByteArray = byteArrayOf(
        GS.toByte(),
        '('.code.toByte(),
        'k'.code.toByte(),
        4,
        0,
        '1'.code.toByte(),
        'A'.code.toByte(),
        50,
        0
    )

    fun qrModuleSize(size: Int = 8): ByteArray {
        // Out-of-range sizes are clamped, so 0 becomes 1 and 20 becomes 16.
        val normalized = size.coerceIn(1, 16)

        return byteArrayOf(
            GS.toByte(),
            '('.code.toByte(),
            'k'.code.toByte(),
            3,
            0,
            '1'.code.toByte(),
            'C'.code.toByte(),
            normalized.toByte()
        )
    }

    fun qrErrorCorrection(level: Int = '1'.code): ByteArray {
        // Only the character codes of '0' to '3' pass. Anything else, including the plain integer
        // 2 instead of '2'.code, falls back to '1'.
        val normalizedLevel = when (level) {
            '0'.code, '1'.code, '2'.code, '3'.code -> level
            else -> '1'.code
        }

        return byteArrayOf(
            GS.toByte(),
            '('.code.toByte(),
            'k'.code.toByte(),
            3,
            0,
            '1'.code.toByte(),
            'E'.code.toByte(),
            normalizedLevel.toByte()
        )
    }

    fun qrStore(data: String): ByteArray {
        val qrDataBytes = data.toByteArray(Charsets.ISO_8859_1)
        // The two length bytes count the data plus the three command bytes after them. For
        // example, 300 data bytes give 303, which is sent low byte first as 47 and then 1.
        val length = qrDataBytes.size + 3

        val storePrefix = byteArrayOf(
            GS.toByte(),
            '('.code.toByte(),
            'k'.code.toByte(),
            (length % 256).toByte(),
            (length / 256).toByte(),
            '1'.code.toByte(),
            'P'.code.toByte(),
            '0'.code.toByte()
        )

        return storePrefix + qrDataBytes
    }

    fun qrPrint(): ByteArray = byteArrayOf(
        GS.toByte(),
        '('.code.toByte(),
        'k'.code.toByte(),
        3,
        0,
        '1'.code.toByte(),
        'Q'.code.toByte(),
        '0'.code.toByte()
    )

    fun centerBitmapOnCanvas(
        bitmap: Bitmap,
        targetWidthPx: Int
    ): Bitmap {
        // A bitmap at least as wide as the target is returned unchanged, neither scaled nor
        // cropped.
        if (bitmap.width >= targetWidthPx) return bitmap

        val centeredBitmap = Bitmap.createBitmap(
            targetWidthPx,
            bitmap.height,
            Bitmap.Config.RGB_565
        )

        val canvas = Canvas(centeredBitmap)
        canvas.drawColor(android.graphics.Color.WHITE)

        // For example, a 200 px image on a 384 px target starts at x = 92, leaving white on both
        // sides.
        val xOffset = ((targetWidthPx - bitmap.width) / 2).toFloat()
        canvas.drawBitmap(bitmap, xOffset, 0f, null)

        return centeredBitmap
    }

    fun bitmapToEscPos(bitmap: Bitmap): ByteArray {
        val width = bitmap.width
        val height = bitmap.height

        val data = mutableListOf<Byte>()

        // Each row is packed into whole bytes. A width of 100 gives (100 + 7) / 8 = 13 bytes, so
        // xL = 13 and xH = 0; a height of 300 gives yL = 44 and yH = 1.
        val xL = ((width + 7) / 8) % 256

        val xH = ((width + 7) / 8) / 256

        val yL = height % 256

        val yH = height / 256

        data.addAll(
            listOf(
                GS.toByte(),
                'v'.code.toByte(),
                '0'.code.toByte(),
                0,
                xL.toByte(),
                xH.toByte(),
                yL.toByte(),
                yH.toByte()
            )
        )

        for (y in 0 until height) {
            for (xByte in 0 until width step 8) {
                var byteValue = 0

                for (bit in 0 until 8) {
                    val x = xByte + bit

                    // Positions past the right edge in the last byte of a row stay 0 as padding.
                    if (x < width) {
                        val pixel = bitmap.getPixel(x, y)

                        // Only pixels exactly equal to opaque black set a bit, so any other
                        // colour, including dark grey, prints blank. Bits fill from the most
                        // significant end, so x = xByte maps to 0x80.
                        if (pixel == android.graphics.Color.BLACK) {
                            byteValue = byteValue or (1 shl (7 - bit))
                        }
                    }
                }

                data.add(byteValue.toByte())
            }
        }

        return data.toByteArray()
    }
}
