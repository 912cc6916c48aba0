/*
 * Stand-in for the iMin POS printer SDK (com.imin.printer.PrinterHelper), a vendor library that
 * no registry serves. It has only the members the app calls. It prints to no device: it keeps
 * what was sent (text, bitmaps, paper feeds) so a run or a test can read the receipt back.
 */
package com.imin.printer

import android.content.Context
import android.graphics.Bitmap

class PrinterHelper private constructor() {

    /** Everything printed since the service was started, in order. */
    val printedText = StringBuilder()
    val printedBitmaps = mutableListOf<Bitmap>()
    var fedLines = 0
        private set
    var isServiceStarted = false
        private set

    fun initPrinterService(context: Context) {
        isServiceStarted = true
    }

    fun printText(text: String, callback: Any?) {
        check(isServiceStarted) { "iMin printer service not started" }
        printedText.append(text)
    }

    fun printBitmap(bitmap: Bitmap, callback: Any?) {
        check(isServiceStarted) { "iMin printer service not started" }
        printedBitmaps.add(bitmap)
    }

    fun printAndFeedPaper(lines: Int) {
        check(isServiceStarted) { "iMin printer service not started" }
        fedLines += lines
    }

    companion object {
        private val instance = PrinterHelper()

        @JvmStatic
        fun getInstance(): PrinterHelper = instance
    }
}
