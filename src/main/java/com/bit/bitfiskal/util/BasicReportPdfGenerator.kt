/*
 * Renders a BasicReportData as a multi-page PDF in the app cache directory and returns that file.
 * The single public method keeps the PdfDocument, the current page and canvas, the page number and
 * a vertical cursor (currentY) as local variables that its nested helpers share and update. Each
 * drawing helper first calls ensureSpace, which footers and finishes the page and starts a new one
 * when the next row would pass the bottom limit. Sections are drawn top to bottom in a fixed
 * order, then the last page is footered and finished, and the document is written to disk and
 * closed. Private helpers format rates and amounts and fold payment codes into five labelled
 * totals.
 */
package com.bit.bitfiskal.util

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import com.bit.bitfiskal.domain.model.BasicReportData
import com.bit.bitfiskal.domain.model.TaxBucketReport
import java.io.File
import java.io.FileOutputStream
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object BasicReportPdfGenerator {

    fun generate(
        context: Context,
        report: BasicReportData
    ): File {
        val pdfDocument = PdfDocument()

        // Page size and margins are in PDF points; marginRight is the x coordinate where
        // right-aligned values end, not a margin width.
        val pageWidth = 595
        val pageHeight = 842
        val marginLeft = 38f
        val marginRight = 557f
        val marginTop = 54f
        // With pageHeight 842 this is 775, so no row baseline goes below 775, leaving room for the
        // footer drawn at 824.
        val bottomLimit = pageHeight - 67f

        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // These are vars because finishCurrentPageAndStartNew swaps in a new page, canvas and
        // number, and every nested helper reads the current values.
        var pageNumber = 1
        var pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create()
        var page = pdfDocument.startPage(pageInfo)
        var canvas = page.canvas
        var currentY = marginTop

        val dateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault())

        // Draws on whatever canvas is current, so it must run before that page is finished; text
        // of width 40 is centred at x = (595 - 40) / 2 = 277.5.
        fun drawFooter() {
            paint.textSize = 10f
            paint.typeface = Typeface.DEFAULT
            val pageText = "Strana $pageNumber"
            val textWidth = paint.measureText(pageText)

            val centerX = (pageWidth - textWidth) / 2f
            val y = pageHeight - 18f

            canvas.drawText(pageText, centerX, y, paint)
        }

        // The order matters: the footer needs the old page's number and canvas, and the cursor is
        // reset only after the new canvas exists.
        fun finishCurrentPageAndStartNew() {
            drawFooter()

            pdfDocument.finishPage(page)
            pageNumber++

            pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create()
            page = pdfDocument.startPage(pageInfo)
            canvas = page.canvas
            currentY = marginTop
        }

        // Example: with currentY at 760 and a default text row needing 25, 785 exceeds 775, so the
        // row goes to the top of a new page.
        fun ensureSpace(requiredHeight: Float) {
            if (currentY + requiredHeight > bottomLimit) {
                finishCurrentPageAndStartNew()
            }
        }

        // Text is drawn with its baseline at currentY, then the cursor moves down by size plus
        // spacing, 11 + 14 = 25 with the defaults.
        fun drawText(
            text: String,
            x: Float = marginLeft,
            size: Float = 11f,
            bold: Boolean = false,
            spacing: Float = 14f
        ) {
            val neededHeight = size + spacing
            ensureSpace(neededHeight)

            paint.textSize = size
            paint.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            canvas.drawText(text, x, currentY, paint)
            currentY += neededHeight
        }

        // Puts the label at the left margin and right-aligns the value so it ends at x 557; a
        // value 50 wide starts at 507.
        fun drawRight(
            label: String,
            value: String,
            size: Float = 11f,
            bold: Boolean = false,
            gap: Float = 14f
        ) {
            val neededHeight = size + gap
            ensureSpace(neededHeight)

            paint.textSize = size
            paint.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT

            canvas.drawText(label, marginLeft, currentY, paint)

            val valueWidth = paint.measureText(value)
            canvas.drawText(value, marginRight - valueWidth, currentY, paint)

            currentY += neededHeight
        }

        // Reserves yPadding plus 4 but advances only by yPadding. The stroke width set here stays
        // on the shared paint for later draws.
        fun drawLine(yPadding: Float = 18f) {
            ensureSpace(yPadding + 4f)
            paint.strokeWidth = 1.5f
            canvas.drawLine(marginLeft, currentY, marginRight, currentY, paint)
            currentY += yPadding
        }

        // Checks for 22 points but advances the cursor by 18, so the next row starts close under
        // the title.
        fun drawSectionTitle(title: String) {
            ensureSpace(22f)
            paint.textSize = 13f
            paint.typeface = Typeface.DEFAULT_BOLD
            canvas.drawText(title, marginLeft, currentY, paint)
            currentY += 18f
        }

        // Each bucket takes a 22-point title row and then either two or three 25-point amount
        // rows, depending on its rate.
        fun drawTaxBucket(bucket: TaxBucketReport) {
            drawText(
                text = "Stopa ${formatVat(bucket.vatRate)}",
                size = 12f,
                bold = true,
                spacing = 10f
            )

            drawRight("Ukupno za ${formatVat(bucket.vatRate)}:", bucket.totalAmount.formatMoney())

            // A zero rate shows its base as the exempt turnover instead of base and tax.
            if (bucket.vatRate == 0.0) {
                drawRight("Oslobođen promet:", bucket.baseAmount.formatMoney())
            } else {
                drawRight("Osnovica:", bucket.baseAmount.formatMoney())
                drawRight("Iznos poreza:", bucket.vatAmount.formatMoney())
            }

            // This gap is added without a space check; the next draw's ensureSpace handles any
            // overflow.
            currentY += 4f
        }

        val fromText = dateFormat.format(Date(report.fromEpochMillis))
        val toText = dateFormat.format(Date(report.toEpochMillis))
        val generatedAtText = dateFormat.format(Date(report.generatedAtEpochMillis))
        // Built once, so every payment row below reads from the same five summed totals.
        val paymentMap = paymentMapFromReport(report)

        drawText(
            text = report.reportTitle,
            size = 18f,
            bold = true,
            spacing = 16f
        )

        drawText(report.companyName, size = 13f, bold = true)
        drawText(report.companyAddress)
        drawText("PIB: ${report.companyPib}")

        // Optional header lines are skipped when they are null or blank, so they leave no empty
        // rows.
        report.businessUnitName?.takeIf { it.isNotBlank() }?.let {
            drawText(it)
        }

        report.businessUnitAddress?.takeIf { it.isNotBlank() }?.let {
            drawText(it)
        }

        report.enuCode?.takeIf { it.isNotBlank() }?.let {
            drawText("ENU kod: $it")
        }

        drawText("OD: $fromText")
        drawText("DO: $toText")

        drawLine()

        drawSectionTitle("PORESKE STOPE")
        // Buckets are drawn in list order; an empty list leaves only the section title.
        report.taxBuckets.forEach { bucket ->
            drawTaxBucket(bucket)
        }

        drawLine()

        drawSectionTitle("UKUPNO")
        drawRight("Ukupna osnovica:", report.totalBase.formatMoney())
        drawRight("Ukupno porez:", report.totalTax.formatMoney())
        drawRight("Ukupan popust:", report.totalDiscount.formatMoney())
        drawRight("Ukupan promet:", report.totalTurnover.formatMoney(), bold = true)

        drawLine()

        drawSectionTitle("RAČUNI")
        drawRight("Ukupan broj računa:", report.regularInvoices.count.toString())
        drawRight("Ukupan promet:", report.regularInvoices.totalAmount.formatMoney())
        drawRight("Ukupan porez:", report.regularInvoices.totalTax.formatMoney())

        drawLine()

        drawSectionTitle("RAČUNI SA KOREKCIJOM")
        drawRight("Ukupan broj računa:", report.correctionInvoices.count.toString())
        drawRight("Ukupan promet:", report.correctionInvoices.totalAmount.formatMoney())
        drawRight("Ukupan porez:", report.correctionInvoices.totalTax.formatMoney())

        drawLine()

        drawSectionTitle("RAČUNI U OFFLINE REŽIMU")
        drawRight("Ukupan broj računa:", report.offlineInvoices.count.toString())
        drawRight("Ukupan promet:", report.offlineInvoices.totalAmount.formatMoney())
        drawRight("Ukupan porez:", report.offlineInvoices.totalTax.formatMoney())

        drawLine()

        drawSectionTitle("RAČUNI ORDER")
        drawRight("Ukupan broj računa:", report.orderInvoices.count.toString())
        drawRight("Ukupan promet:", report.orderInvoices.totalAmount.formatMoney())
        drawRight("Ukupan porez:", report.orderInvoices.totalTax.formatMoney())

        drawLine()

        drawSectionTitle("NAČINI PLAĆANJA")
        // These keys must match the ones built in paymentMapFromReport; a mismatch would show 0,00
        // through orZero.
        drawRight("Gotovina:", paymentMap.orZero("Gotovina").formatMoney())
        drawRight("Kartica:", paymentMap.orZero("Kartica").formatMoney())
        drawRight("Virman:", paymentMap.orZero("Virman").formatMoney())
        drawRight("Avans:", paymentMap.orZero("Avans").formatMoney())
        drawRight("Order:", paymentMap.orZero("Order").formatMoney())

        drawLine()

        drawSectionTitle("KALKULACIJA GOTOVINE")
        drawRight("Inicijalni gotovinski depozit:", report.cashMovement.initialDeposit.formatMoney())
        drawRight("Withdraw (podizanje gotovine):", report.cashMovement.withdrawals.formatMoney())
        drawRight("Gotovinski promet:", report.cashTurnover.formatMoney())
        drawRight("Bezgotovinski promet:", report.nonCashTurnover.formatMoney())
        drawRight("Ukupan promet:", report.totalTurnover.formatMoney(), bold = true)

        drawLine()

        drawText("Datum i vrijeme dokumenta: $generatedAtText")
        // A null operator name is printed as "-".
        drawText("Operater: ${report.operatorName ?: "-"}")

        // The last page never goes through finishCurrentPageAndStartNew, so its footer and
        // finishPage are done here before writing.
        drawFooter()
        pdfDocument.finishPage(page)

        // Builds a file-name stem: lowercase, spaces to underscores, Serbian letters
        // transliterated, so "Dnevni Izvještaj" becomes "dnevni_izvjestaj". Other characters are
        // kept as they are.
        val safeTitle = report.reportTitle
            .lowercase(Locale.getDefault())
            .replace(" ", "_")
            .replace("č", "c")
            .replace("ć", "c")
            .replace("š", "s")
            .replace("ž", "z")
            .replace("đ", "dj")

        // The millisecond timestamp suffix gives reports with the same title different file names.
        val file = File(
            context.cacheDir,
            "${safeTitle}_${System.currentTimeMillis()}.pdf"
        )

        // The document is closed whether or not the write succeeds.
        try {
            // use closes the output stream even if writeTo throws.
            FileOutputStream(file).use { output ->
                pdfDocument.writeTo(output)
            }
        } finally {
            pdfDocument.close()
        }

        return file
    }

    /**
     * Whole rates drop their decimals and others use money formatting: 20.0 gives "20%" and 10.5
     * gives "10,50%".
     */
    private fun formatVat(vatRate: Double): String {
        return if (vatRate % 1.0 == 0.0) {
            "${vatRate.toInt()}%"
        } else {
            "${vatRate.formatMoney()}%"
        }
    }

    /**
     * The separators are fixed whatever the locale, so 1234567.5 formats as "1.234.567,50". A new
     * formatter is built on each call.
     */
    private fun Double.formatMoney(): String {
        val formatter = DecimalFormat("#,##0.00").apply {
            decimalFormatSymbols = DecimalFormatSymbols(Locale.getDefault()).apply {
                decimalSeparator = ','
                groupingSeparator = '.'
            }
        }

        return formatter.format(this)
    }

    /**
     * Codes are matched case-insensitively after uppercasing, ACCOUNT and TRANSFER both add to
     * Virman, repeated codes are summed and unknown codes are ignored. For example, CASH 100 and
     * cash 50 give Gotovina 150.
     */
    private fun paymentMapFromReport(report: BasicReportData): Map<String, Double> {
        var cash = 0.0
        var card = 0.0
        var account = 0.0
        var advance = 0.0
        var order = 0.0

        report.paymentMethods.forEach { method ->
            when (method.code.uppercase(Locale.getDefault())) {
                "CASH" -> cash += method.amount
                "CARD" -> card += method.amount
                "ACCOUNT", "TRANSFER" -> account += method.amount
                "ADVANCE" -> advance += method.amount
                "ORDER" -> order += method.amount
            }
        }

        return mapOf(
            "Gotovina" to cash,
            "Kartica" to card,
            "Virman" to account,
            "Avans" to advance,
            "Order" to order
        )
    }

    /**
     * Returns 0.0 for a key that is absent, so a row prints 0,00 instead of failing.
     */
    private fun Map<String, Double>.orZero(key: String): Double {
        return this[key] ?: 0.0
    }
}
