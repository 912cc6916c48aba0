/*
 * Sends receipts to paired Bluetooth thermal printers as ESC/POS bytes built by
 * EscPosReceiptPrinter, over an RFCOMM serial socket. Both print methods follow the same path.
 * They check runtime permissions, find the bonded device by MAC address and open a new socket.
 * They then write the styled text, and optionally a QR bitmap, feed paper and close the socket.
 * Errors are returned inside a Result rather than thrown, and text is reduced to ASCII for Serbian
 * letters and encoded as CP852.
 */
package com.bit.bitfiskal.util

import com.bit.bitfiskal.ui.invoice.preview.QrCodeBitmapGenerator

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import androidx.core.content.ContextCompat
import java.io.OutputStream
import java.nio.charset.Charset
import java.util.UUID

object BluetoothPrinterManager {
    /**
     * The marker is matched only at the very start of a line, so a marker in the middle of a line
     * is printed as literal text.
     */
    private const val BOLD_MARKER = "[[B]]"

    /**
     * The macAddress is the value that printText and printTextWithQr compare against the bonded
     * devices.
     */
    data class PairedPrinter(
        val name: String,
        val macAddress: String
    )

    // Serial Port Profile (SPP) UUID
    private val sppUuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /**
     * Returns an empty list when there is no adapter or permissions are missing, so callers cannot
     * tell these cases apart from having no paired devices. The result is sorted by lowercase
     * name.
     */
    fun getPairedPrinters(context: Context): List<PairedPrinter> {
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return emptyList()

        if (!hasBluetoothPermission(context)) return emptyList()

        return adapter.bondedDevices
            ?.mapNotNull { device ->
                val name = device.name ?: return@mapNotNull null
                // Devices with a null name or address are left out instead of failing the whole
                // list.
                val address = device.address ?: return@mapNotNull null
                PairedPrinter(name = name, macAddress = address)
            }
            ?.sortedBy { it.name.lowercase() }
            .orEmpty()
    }

    /**
     * Opens a new connection on every call and closes it before returning. Only bondedDevices is
     * searched, so the MAC must belong to a device that is already paired.
     */
    fun printText(
        context: Context,
        macAddress: String,
        text: String
    ): Result<Unit> {
        if (!hasBluetoothPermission(context)) {
            return Result.failure(SecurityException("Bluetooth permission nije odobren."))
        }

        val adapter = BluetoothAdapter.getDefaultAdapter()
            ?: return Result.failure(IllegalStateException("Bluetooth nije dostupan."))

        val printer = adapter.bondedDevices
            ?.firstOrNull { it.address == macAddress }
            ?: return Result.failure(IllegalStateException("Printer nije pronađen među uparenim uređajima."))

        var socket: BluetoothSocket? = null

        return try {
            // Discovery is cancelled before connecting because an active scan slows down or
            // disrupts RFCOMM connections.
            adapter.cancelDiscovery()

            // The SPP UUID selects the serial-port service that the printer exposes.
            socket = printer.createRfcommSocketToServiceRecord(sppUuid)
            socket.connect()

            val output: OutputStream = socket.outputStream
            writeStyledText(output, text)
            output.write(EscPosReceiptPrinter.feed(4))
            output.flush()
            // Waits 250 ms after flushing, so the socket in finally is not closed right after the
            // last write.
            Thread.sleep(250)

            Result.success(Unit)
        } catch (e: Exception) {
            // Any exception from connect or write becomes a failed Result, and the socket is still
            // closed in finally.
            Result.failure(e)
        } finally {
            try {
                // Close errors are ignored so they cannot replace the Result that was already
                // chosen.
                socket?.close()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Uses the same connection flow as printText. When qrData is null or blank, the output is
     * identical to printText.
     */
    fun printTextWithQr(
        context: Context,
        macAddress: String,
        text: String,
        qrData: String?
    ): Result<Unit> {
        if (!hasBluetoothPermission(context)) {
            return Result.failure(SecurityException("Bluetooth permission nije odobren."))
        }

        val adapter = BluetoothAdapter.getDefaultAdapter()
            ?: return Result.failure(IllegalStateException("Bluetooth nije dostupan."))

        val printer = adapter.bondedDevices
            ?.firstOrNull { it.address == macAddress }
            ?: return Result.failure(IllegalStateException("Printer nije pronađen među uparenim uređajima."))

        var socket: BluetoothSocket? = null

        return try {
            adapter.cancelDiscovery()

            socket = printer.createRfcommSocketToServiceRecord(sppUuid)
            socket.connect()

            val output: OutputStream = socket.outputStream

            writeStyledText(output, text)

            if (!qrData.isNullOrBlank()) {
                // The 256 px QR bitmap is cropped to its black modules plus padding, then centred
                // on a 384 px wide canvas before it is converted to ESC/POS raster bytes.
                val rawQr = QrCodeBitmapGenerator.generate(
                    content = qrData,
                    size = 256
                )

                val qr = cropWhiteMargins(rawQr)
                val qrOnThermalCanvas = EscPosReceiptPrinter.centerBitmapOnCanvas(
                    bitmap = qr,
                    targetWidthPx = 384
                )

                output.write(EscPosReceiptPrinter.bitmapToEscPos(qrOnThermalCanvas))
                output.write(EscPosReceiptPrinter.textBytes("\n"))
                // The caption is centred, then alignment is set back to left so that later output
                // is not centred.
                output.write(EscPosReceiptPrinter.alignCenter())
                output.write(EscPosReceiptPrinter.textBytes("Bit Fiskal\n"))
                output.write(EscPosReceiptPrinter.alignLeft())
            }

            output.write(EscPosReceiptPrinter.feed(4))
            output.flush()
            Thread.sleep(250)

            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        } finally {
            try {
                socket?.close()
            } catch (_: Exception) {
            }
        }
    }

    // Lines starting with BOLD_MARKER are printed in bold, without the marker.
    private fun writeStyledText(
        output: OutputStream,
        text: String
    ) {
        // CRLF is turned into LF after sanitising, so splitting on "\n" leaves no stray carriage
        // returns.
        val cleanText = sanitizeThermalText(text).replace("\r\n", "\n")
        val charset = Charset.forName("CP852")

        // The printer is reset and set to left alignment before each text block, so state from an
        // earlier job does not carry over.
        output.write(EscPosReceiptPrinter.initialize())
        output.write(EscPosReceiptPrinter.alignLeft())

        // Every piece after the split gets its own newline, so text that ends in "\n" prints one
        // extra blank line.
        cleanText.split("\n").forEach { line ->
            if (line.startsWith(BOLD_MARKER)) {
                val boldText = line.removePrefix(BOLD_MARKER)

                output.write(EscPosReceiptPrinter.boldOn())
                output.write(boldText.toByteArray(charset))
                output.write("\n".toByteArray(charset))
                // Bold is switched off after the line's newline, so the next line starts in normal
                // weight.
                output.write(EscPosReceiptPrinter.boldOff())
            } else {
                output.write(line.toByteArray(charset))
                output.write("\n".toByteArray(charset))
            }
        }
    }

    /**
     * On API 31 and later, both BLUETOOTH_CONNECT and BLUETOOTH_SCAN must be granted. On older
     * versions no runtime check is made and true is returned.
     */
    private fun hasBluetoothPermission(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.BLUETOOTH_CONNECT
            ) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.BLUETOOTH_SCAN
                    ) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }

    /**
     * Finds the bounding box of pixels exactly equal to opaque black and crops to it with 4 px
     * padding, clamped to the image. For example, in a 256 px image with black from 20 to 235 on
     * both axes, the crop runs from 16 to 239, giving 224 by 224 px.
     */
    private fun cropWhiteMargins(bitmap: Bitmap): Bitmap {
        val width = bitmap.width
        val height = bitmap.height

        var left = width
        var top = height
        var right = 0
        var bottom = 0

        val blackThreshold = Color.BLACK

        for (y in 0 until height) {
            for (x in 0 until width) {
                val pixel = bitmap.getPixel(x, y)

                if (pixel == blackThreshold) {
                    if (x < left) left = x
                    if (x > right) right = x
                    if (y < top) top = y
                    if (y > bottom) bottom = y
                }
            }
        }

        // When there are no black pixels, left stays at width and right stays at 0, so the
        // original bitmap is returned. The same happens when the black area is a single row or
        // column.
        if (right <= left || bottom <= top) {
            return bitmap
        }

        val padding = 4

        val safeLeft = (left - padding).coerceAtLeast(0)
        val safeTop = (top - padding).coerceAtLeast(0)
        // Right and bottom are inclusive indexes, so they are clamped to width-1 and height-1, and
        // the crop size adds 1.
        val safeRight = (right + padding).coerceAtMost(width - 1)
        val safeBottom = (bottom + padding).coerceAtMost(height - 1)

        return Bitmap.createBitmap(
            bitmap,
            safeLeft,
            safeTop,
            safeRight - safeLeft + 1,
            safeBottom - safeTop + 1
        )
    }

    /**
     * Replaces Serbian Latin letters with ASCII so that CP852 encoding never sees them. Đ and đ
     * become two letters, which makes the line one character longer each time.
     */
    private fun sanitizeThermalText(value: String): String {
        return value
            .replace("Č", "C")
            .replace("Ć", "C")
            .replace("Ž", "Z")
            .replace("Š", "S")
            .replace("Đ", "Dj")
            .replace("č", "c")
            .replace("ć", "c")
            .replace("ž", "z")
            .replace("š", "s")
            .replace("đ", "dj")
    }
}
