/*
 * Prints on devices through the imin PrinterHelper service: plain text, text with an optional QR
 * code image, or a bitmap. Each call reports a Result instead of throwing. Every print call first
 * runs ensureInit, which starts the printer service and does a warm-up feed, then sends the
 * content and ends with a long paper feed.
 */
package com.bit.bitfiskal.util

import com.bit.bitfiskal.ui.invoice.preview.QrCodeBitmapGenerator

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import com.imin.printer.PrinterHelper

object IminPrinterManager {

    private var initialized = false

    private fun ensureInit(context: Context) {
        // initPrinterService runs on every print call, not only once. With the sleeps here and in
        // the callers, each print blocks its thread for over a second, so calling it on the main
        // thread stalls the UI.
        PrinterHelper.getInstance().initPrinterService(context.applicationContext)
        Thread.sleep(500)
        // A failing warm-up feed is ignored, but a failure in initPrinterService above reaches the
        // caller's catch and becomes Result.failure.
        try {
            PrinterHelper.getInstance().printAndFeedPaper(1)
            Thread.sleep(500)
        } catch (e: Exception) {
            // the warm-up feed is best-effort
        }
        initialized = true
    }

    private fun cleanForImin(text: String): String {
        // Every "[[B]]" marker is removed so it does not print as literal text.
        return text.replace("[[B]]", "")
    }

    fun printText(context: Context, text: String): Result<Unit> {
        return try {
            ensureInit(context)
            Thread.sleep(300)
            val cleanText = cleanForImin(text)
            PrinterHelper.getInstance().printText(cleanText, null)
            PrinterHelper.getInstance().printAndFeedPaper(120)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    fun printTextWithQr(
        context: Context,
        text: String,
        qrData: String?
    ): Result<Unit> {
        return try {
            ensureInit(context)
            Thread.sleep(300)
            val cleanText = cleanForImin(text)
            PrinterHelper.getInstance().printText(cleanText, null)
            // A null or blank qrData prints the text only. Otherwise a 256-pixel QR bitmap is
            // printed between two short feeds.
            if (!qrData.isNullOrBlank()) {
                PrinterHelper.getInstance().printAndFeedPaper(30)
                val qrBitmap = QrCodeBitmapGenerator.generate(qrData, 256)
                PrinterHelper.getInstance().printBitmap(qrBitmap, null)
                PrinterHelper.getInstance().printAndFeedPaper(40)
            }
            PrinterHelper.getInstance().printAndFeedPaper(120)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    fun printBitmap(context: Context, bitmap: Bitmap): Result<Unit> {
        return try {
            ensureInit(context)
            PrinterHelper.getInstance().printBitmap(bitmap, null)
            PrinterHelper.getInstance().printAndFeedPaper(120)
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    fun isIminDevice(): Boolean {
        // The match ignores case, and it is enough for any one of manufacturer, brand or model to
        // contain "imin".
        return Build.MANUFACTURER.contains("imin", ignoreCase = true) ||
            Build.BRAND.contains("imin", ignoreCase = true) ||
            Build.MODEL.contains("imin", ignoreCase = true)
    }
}
