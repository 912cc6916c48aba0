/*
 * Renders one invoice as an A4 PDF of one or more pages in the app cache directory and returns
 * that file. generate maps the entities through InvoiceLayoutMapper into a layout model, then
 * draws from top to bottom with a running y cursor: the seller header and logo, invoice info
 * beside a buyer box, the item table, fiscal data with a QR code and totals, an optional note,
 * signature lines and a footer on every page. Local helper functions share the mutable page,
 * canvas, y and pageNumber. ensure must run before a block is drawn, so that newPage can close the
 * current page with its footer and open the next one. Header and row drawing both take their
 * column positions from the same list.
 */
package com.bit.bitfiskal.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri

import com.bit.bitfiskal.data.local.CompanyProfileEntity
import com.bit.bitfiskal.data.local.InvoiceEntity
import com.bit.bitfiskal.data.local.ProvisionedBusinessUnitEntity
import com.bit.bitfiskal.data.local.ProvisionedEnuEntity
import com.bit.bitfiskal.data.local.ProvisioningStore
import com.bit.bitfiskal.ui.invoice.preview.InvoiceLayoutItem
import com.bit.bitfiskal.ui.invoice.preview.InvoiceLayoutMapper
import com.bit.bitfiskal.ui.invoice.preview.QrCodeBitmapGenerator

import java.io.File
import java.io.FileOutputStream
import java.time.Instant
import java.time.ZoneId

object PdfInvoiceGenerator {

    /**
     * Page size in PDF points; 595 by 842 is A4.
     */
    private const val PAGE_WIDTH = 595
    private const val PAGE_HEIGHT = 842

    private const val LEFT = 28f
    private const val RIGHT = 567f
    private const val TOP = 30f
    /**
     * BOTTOM is 842 - 52 = 790, the lowest baseline allowed for body content; drawFooter uses the
     * strip below it, from 790 down to about 832.
     */
    private const val BOTTOM = PAGE_HEIGHT - 52f

    /**
     * Draws the pages strictly in order, because y only grows and a page, once finished, cannot be
     * drawn on again. The PdfDocument is closed before returning, so the written file is the only
     * result.
     */
    fun generate(
        context: Context,
        invoice: InvoiceEntity,
        companyProfile: CompanyProfileEntity?,
        businessUnit: ProvisionedBusinessUnitEntity?,
        enu: ProvisionedEnuEntity?,
        provisioningStore: ProvisioningStore
    ): File {
        val model = InvoiceLayoutMapper.from(
            invoice = invoice,
            companyProfile = companyProfile,
            businessUnit = businessUnit,
            enu = enu,
            provisioningStore = provisioningStore
        )

        val pdf = PdfDocument()

        // Shared by text(), which overwrites its size, weight and alignment on each call.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.LINEAR_TEXT_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        }

        val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 0.6f
            color = 0xFF111111.toInt()
        }

        val headerBgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = 0xFFE9E9E9.toInt()
        }

        // These are vars so newPage can replace them; the nested helpers capture them, so after a
        // page break every helper draws onto the new canvas.
        var pageNumber = 1
        var page = pdf.startPage(
            PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber).create()
        )
        var canvas = page.canvas
        var y = TOP

        // Rendered once at 1000 px and later scaled down to the printed size; with a null payload
        // no QR is drawn.
        val qrBitmap = model.qrPayload?.let { payload ->
            QrCodeBitmapGenerator.generate(content = payload, size = 1000)
        }

        val logoBitmap = loadLogoBitmap(
            context = context,
            provisioningStore = provisioningStore,
            drawableName = model.logoDrawableName
        )

        // Sets size, weight and alignment on the shared paint on every call, then puts alignment
        // back to LEFT after drawing so the paint is left in its default alignment.
        fun text(
            value: String,
            x: Float,
            baselineY: Float,
            size: Float = 8.5f,
            bold: Boolean = false,
            align: Paint.Align = Paint.Align.LEFT
        ) {
            paint.textSize = size
            paint.typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
            paint.textAlign = align
            canvas.drawText(value, x, baselineY, paint)
            paint.textAlign = Paint.Align.LEFT
        }

        fun line(x1: Float, y1: Float, x2: Float, y2: Float) {
            canvas.drawLine(x1, y1, x2, y2, linePaint)
        }

        fun rect(left: Float, top: Float, right: Float, bottom: Float) {
            canvas.drawRect(RectF(left, top, right, bottom), linePaint)
        }

        // Draws under BOTTOM: a rule, an optional centred contact line, up to two wrapped footer
        // lines, and the page label. With a contact line, fy goes 801 → 810.5, footer lines sit at
        // 810.5 and 819.5, and the label stays fixed at 832.
        fun drawFooter() {
            line(LEFT, BOTTOM, RIGHT, BOTTOM)

            var fy = BOTTOM + 11f

            model.seller.contactLine
                ?.takeIf { it.isNotBlank() }
                ?.let {
                    text(
                        value = it,
                        x = (LEFT + RIGHT) / 2f,
                        baselineY = fy,
                        size = 8f,
                        align = Paint.Align.CENTER
                    )
                    fy += 9.5f
                }

            model.footerText
                ?.takeIf { it.isNotBlank() }
                ?.let { footerText ->
                    wrapText(footerText, RIGHT - LEFT - 40f, paint, 7.8f, false)
                        .take(2).forEachIndexed { index, wrapped ->
                            text(
                                value = wrapped,
                                x = (LEFT + RIGHT) / 2f,
                                baselineY = fy + index * 9f,
                                size = 7.8f,
                                align = Paint.Align.CENTER
                            )
                        }
                }

            text(
                value = "Strana $pageNumber",
                x = (LEFT + RIGHT) / 2f,
                baselineY = BOTTOM + 42f,
                size = 7.8f,
                align = Paint.Align.CENTER
            )
        }

        // The footer has to be drawn before finishPage, because the finished page's canvas can no
        // longer be used. With continuedHeader, the new page gets a continuation title and the
        // repeated table header, leaving y at 30 + 14 + 28 = 72.
        fun newPage(
            continuedHeader: Boolean = false
        ) {
            drawFooter()

            pdf.finishPage(page)

            pageNumber += 1
            page = pdf.startPage(
                PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber).create()
            )
            canvas = page.canvas
            y = TOP

            if (continuedHeader) {
                text(
                    value = "Nastavak računa: ${model.invoice.invoiceNumberText}",
                    x = LEFT,
                    baselineY = y,
                    size = 9f,
                    bold = true
                )
                y += 14f
                // The canvas argument is read at this moment, so the header goes onto the page
                // that was just started.
                drawItemsHeader(canvas, paint, linePaint, headerBgPaint, y)
                y += 28f
            }
        }

        // Breaks the page only when the block would pass BOTTOM. For example, y = 780 with needed
        // = 16 gives 796 > 790, so a new page is opened. After the break the block is drawn
        // without a second check.
        fun ensure(
            needed: Float,
            continuedHeader: Boolean = false
        ) {
            if (y + needed > BOTTOM) {
                newPage(
                    continuedHeader = continuedHeader
                )
            }
        }

        // The label is left-aligned at x = 390 and the value is right-aligned to RIGHT, forming
        // the right-hand totals column; y then advances by gap.
        fun totalRow(
            label: String,
            value: String,
            bold: Boolean = false,
            gap: Float = 12f
        ) {
            text(label, 390f, y, 8.5f, bold)
            text(value, RIGHT, y, 8.5f, bold, Paint.Align.RIGHT)
            y += gap
        }

        // Header.
        text(model.seller.companyName, LEFT, y, 13f, bold = true)
        y += 14f

        // Joins only the non-blank parts with ", ". When both parts are blank, the line is skipped
        // and y does not move.
        val sellerAddressLine = listOf(
            model.seller.companyAddress,
            model.seller.companyCity
        )
            .filter { it.isNotBlank() }
            .joinToString(", ")

        if (sellerAddressLine.isNotBlank()) {
            text(sellerAddressLine, LEFT, y, 8.6f)
            y += 10.5f
        }

        text("PIB: ${model.seller.pib}", LEFT, y, 8.6f)
        y += 10.5f

        model.seller.pdvNumber
            ?.takeIf { it.isNotBlank() }
            ?.let {
                text("PDV broj: $it", LEFT, y, 8.6f)
                y += 10.5f
            }

        model.seller.bankAccounts.forEach { account ->
            text(account, LEFT, y, 8.3f)
            y += 10f
        }

        // Fits the logo inside 222×70 while keeping its aspect ratio. A 400×100 bitmap gives
        // scales 0.555 and 0.7; the smaller one wins, so it is drawn at 222×55.5. The logo is
        // anchored top-right at y = 18 and does not use the y cursor.
        logoBitmap?.let { bitmap ->
            val maxWidth = 222f
            val maxHeight = 70f
            val widthScale = maxWidth / bitmap.width
            val heightScale = maxHeight / bitmap.height
            val scale = minOf(widthScale, heightScale)
            val targetWidth = bitmap.width * scale
            val targetHeight = bitmap.height * scale
            val logoRect = RectF(RIGHT - targetWidth, 18f, RIGHT, 18f + targetHeight)
            val logoPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
            canvas.drawBitmap(bitmap, null, logoRect, logoPaint)
        }

        // Starts the title no higher than 110, below the largest logo (18 + 70 = 88). A short
        // seller block ending at y = 74 gives max(82, 110) = 110.
        y = maxOf(y + 8f, 110f)

        // Only the exact string "CORRECTIVE" selects the corrective title.
        val invoicePrefix = if (model.invoice.documentType == "CORRECTIVE") {
            "Korektivni račun:"
        } else {
            "Račun:"
        }

        text(
            value = "$invoicePrefix ${shortInvoiceNumber(model.invoice.invoiceNumberText)}",
            x = LEFT,
            baselineY = y,
            size = 14f,
            bold = false
        )
        y += 15f

        // Anchors the buyer box. The box spans infoStartY - 16 to infoStartY + 54 (70 points),
        // beside the six info lines, whose last baseline is infoStartY + 50.
        val infoStartY = y

        text("Datum i vrijeme izdavanja: ${model.invoice.issueDateText}", LEFT, y, 8f)
        y += 10f

        text("Mjesto izdavanja: ${model.seller.companyCity.ifBlank { "-" }}", LEFT, y, 8f)
        y += 10f

        text("Datum prometa: ${model.invoice.supplyDateText ?: model.invoice.issueDateText}", LEFT, y, 8f)
        y += 10f

        text("Valuta: ${model.invoice.paymentDueText}", LEFT, y, 8f)
        y += 10f

        text("Poslovna jedinica: ${model.seller.businessUnitName ?: "-"}", LEFT, y, 8f)
        y += 10f

        text("Adresa PJ: ${model.seller.businessUnitAddress ?: "-"}", LEFT, y, 8f)

        val buyerBoxTop = infoStartY - 16f
        val buyerBoxBottom = infoStartY + 54f

        text("Kupac", 353f, buyerBoxTop - 7f, 7.6f)
        // The box is filled first and stroked second, so the border is drawn over the grey fill.
        canvas.drawRoundRect(RectF(345f, buyerBoxTop, RIGHT, buyerBoxBottom), 7f, 7f, headerBgPaint)
        canvas.drawRoundRect(RectF(345f, buyerBoxTop, RIGHT, buyerBoxBottom), 7f, 7f, linePaint)

        val buyer = model.buyer

        if (buyer != null) {
            // Buyer lines start 15 below the box top. Name, two address lines, PIB and PDV land at
            // top+15, +25, +34, +43 and +52, all inside the 70-point box.
            var buyerY = buyerBoxTop + 15f

            text(buyer.name, 353f, buyerY, 10.2f, bold = true)
            buyerY += 10f

            buyer.addressLine
                ?.takeIf { it.isNotBlank() }
                ?.let { addr ->
                    wrapText(addr, 206f, paint, 8f, false).take(2).forEach {
                        text(it, 353f, buyerY, 8f)
                        buyerY += 9f
                    }
                }

            buyer.pib?.let {
                text("PIB: $it", 353f, buyerY, 8f)
                buyerY += 9f
            }

            buyer.pdvNumber?.let {
                text("PDV: $it", 353f, buyerY, 8f)
            }
        } else {
            text("Fizičko lice", 353f, buyerBoxTop + 15f, 8.5f)
        }

        // Places the table header baseline 24 below the box; the header band reaches 12 above its
        // baseline, which leaves a 12-point gap.
        y = buyerBoxBottom + 24f

        drawItemsHeader(canvas, paint, linePaint, headerBgPaint, y)
        y += 28f

        // Names are wrapped at 7 pt to 158 points and cut to three lines; any further words are
        // dropped. One line gives max(16, 15) = 16 and three lines give 33.
        model.items.forEach { item ->
            val nameLines = wrapText(item.name, 158f, paint, 7f, false).take(3)
            val rowHeight = maxOf(16f, nameLines.size * 9f + 6f)

            // continuedHeader makes the table header repeat when an item row forces a new page.
            ensure(
                needed = rowHeight,
                continuedHeader = true
            )

            drawItemRow(canvas, paint, linePaint, y, rowHeight, item, nameLines)
            y += rowHeight
        }

        // Totals + QR.
        val totalsNeed = 250f
        ensure(totalsNeed)

        y += 8f
        line(LEFT, y, RIGHT, y)
        y += 16f

        // The left fiscal column advances its own cursor fy while the right totals column advances
        // y. Both start from the same baseline and are merged later with maxOf.
        val leftInfoY = y
        text("Fiskalni podaci", LEFT, leftInfoY, 8.8f)

        var fy = leftInfoY + 13f
        text("Kod operatera: ${model.invoice.operatorCode ?: "-"}", LEFT, fy, 8f)
        fy += 10.8f
        text("ENU: ${model.invoice.enuCode ?: "-"}", LEFT, fy, 8f)
        fy += 10.8f
        text("Kod PJ: ${model.invoice.businessUnitCode ?: "-"}", LEFT, fy, 8f)
        fy += 10.8f
        text("Tip računa: ${model.invoice.invoiceTypeLabel}", LEFT, fy, 8f)
        fy += 10.8f
        text("JIKR: ${model.invoice.jikr ?: "-"}", LEFT, fy, 7.6f)
        fy += 10.8f
        text("IKOF: ${model.invoice.ikof ?: "-"}", LEFT, fy, 7.6f)
        fy += 10.8f
        text("Br. rn.: ${model.invoice.invoiceNumberText}", LEFT, fy, 7.6f)
        fy += 10.8f
        text("Način plaćanja: ${model.invoice.paymentMethodLabel}", LEFT, fy, 8f)
        fy += 10.8f

        // The 122-point QR square sits at x = 226, between the two columns, with its top 12 points
        // above the first fiscal baseline.
        val qrY = y - 12f
        val qrSize = 122f

        qrBitmap?.let {
            val scaledQr = Bitmap.createScaledBitmap(it, qrSize.toInt(), qrSize.toInt(), true)
            canvas.drawBitmap(scaledQr, 226f, qrY, paint)
        }

        val totalsBaseY = y
        y = totalsBaseY

        totalRow("Ukupno bez PDV:", model.totals.baseTotalText)
        totalRow("Popust:", model.totals.discountTotalText)
        totalRow("Iznos PDV:", model.totals.vatTotalText)

        // Draws the rule 4 points above the current baseline, under the VAT row, and adds 7 extra
        // points before the grand total.
        line(390f, y - 4f, RIGHT, y - 4f)
        y += 7f

        totalRow(
            label = "UKUPNO ZA UPLATU (EUR):",
            value = model.totals.grandTotalText,
            bold = true,
            gap = 15f
        )

        y += 8f
        text("PDV rekapitulacija", 390f, y, 8.5f, bold = true)
        y += 12f

        model.vatSummaries.forEach { vat ->
            text(
                "Stopa ${vat.rateText}%  Osnovica ${vat.baseText}  PDV ${vat.vatText}",
                390f,
                y,
                7.4f
            )
            y += 9f
        }

        // Continues below whichever column ended lower.
        y = maxOf(fy, y) + 10f

        // The note keeps the user's line breaks, is wrapped across the full content width, and
        // shows at most six lines.
        model.noteText
            ?.takeIf { it.isNotBlank() }
            ?.let { rawNote ->
                val note = wrapTextPreserveLines(rawNote, RIGHT - LEFT, paint, 7.8f, false)

                ensure(55f)

                text("NAPOMENA:", LEFT, y, 8.5f, bold = true)
                y += 11f

                note.take(6).forEach {
                    text(it, LEFT, y, 7.8f)
                    y += 9f
                }
            }

        ensure(58f)

        // Pushes the signature lines down to at least BOTTOM - 60 = 730, so they sit near the
        // bottom of the last page; content that already runs lower puts them 14 points below it.
        y = maxOf(y + 14f, BOTTOM - 60f)

        line(LEFT, y, LEFT + 150f, y)
        line(RIGHT - 150f, y, RIGHT, y)

        text("Fakturisao", LEFT + 75f, y + 12f, 8f, false, Paint.Align.CENTER)
        text("Preuzeo", RIGHT - 75f, y + 12f, 8f, false, Paint.Align.CENTER)

        // The last page gets its footer here, because newPage only finishes the earlier pages.
        drawFooter()
        pdf.finishPage(page)

        // The file name uses the trimmed customer name or a fixed fallback, plus the creation time
        // in the device time zone, formatted as day.month.year and hour-minute.
        val customerName = invoice.customerName?.trim().takeIf { !it.isNullOrBlank() } ?: "Fizicko_lice"
        val zonedDate = Instant.ofEpochMilli(invoice.createdAtEpochMillis).atZone(ZoneId.systemDefault())
        val dateText = String.format("%02d.%02d.%04d", zonedDate.dayOfMonth, zonedDate.monthValue, zonedDate.year)
        val timeText = String.format("%02d-%02d", zonedDate.hour, zonedDate.minute)
        // Removes characters that are not allowed in file names on common file systems and turns
        // spaces into underscores.
        val safeCustomerFile = customerName.replace(Regex("[\\\\/:*?\"<>|]"), "").replace(" ", "_")
        val file = File(
            context.cacheDir,
            "Racun_br_${invoice.number}_${safeCustomerFile}_${dateText}_${timeText}h.pdf"
        )

        // FileOutputStream truncates an existing file, so two renders with the same number,
        // customer and minute overwrite each other.
        FileOutputStream(file).use {
            pdf.writeTo(it)
        }

        pdf.close()

        return file
    }

    /**
     * The y argument is the title baseline. A grey band runs from y - 12 to y + 20 with rules
     * along its edges. Each title is centred between its column's x and the next column's x, or
     * RIGHT for the last column, except the name column, which is left-aligned. Two-line titles
     * sit at y - 1 and y + 10.
     */
    private fun drawItemsHeader(
        canvas: Canvas,
        paint: Paint,
        linePaint: Paint,
        headerBgPaint: Paint,
        y: Float
    ) {
        // Works on a copy, so changing size and alignment here leaves the shared paint as it was.
        val headerPaint = Paint(paint).apply {
            textSize = 7.2f
            typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        }

        val top = y - 12f
        val bottom = y + 20f

        canvas.drawRect(RectF(LEFT, top, RIGHT, bottom), headerBgPaint)
        canvas.drawLine(LEFT, top, RIGHT, top, linePaint)
        canvas.drawLine(LEFT, bottom, RIGHT, bottom, linePaint)

        val cols = columns()

        cols.forEachIndexed { index, col ->
            val nextX = if (index + 1 < cols.size) cols[index + 1].x else RIGHT
            val centerX = (col.x + nextX) / 2f

            if (index == 1) {
                headerPaint.textAlign = Paint.Align.LEFT
                canvas.drawText(col.titleLines.first(), col.x + 2f, y + 4f, headerPaint)
            } else {
                headerPaint.textAlign = Paint.Align.CENTER

                if (col.titleLines.size == 1) {
                    canvas.drawText(col.titleLines.first(), centerX, y + 4f, headerPaint)
                } else {
                    canvas.drawText(col.titleLines[0], centerX, y - 1f, headerPaint)
                    canvas.drawText(col.titleLines[1], centerX, y + 10f, headerPaint)
                }
            }
        }

        headerPaint.textAlign = Paint.Align.LEFT
    }

    /**
     * Draws one item at baseline y + 3. Text columns are left-aligned 2 points after their x;
     * numeric columns are right-aligned 2 points before the next column's x. Quantity, for
     * example, spans 224–257, so its right edge is at 255.
     */
    private fun drawItemRow(
        canvas: Canvas,
        paint: Paint,
        linePaint: Paint,
        y: Float,
        rowHeight: Float,
        item: InvoiceLayoutItem,
        nameRows: List<String>
    ) {
        val rowPaint = Paint(paint).apply {
            textSize = 6.8f
            typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        }

        val cols = columns()

        fun drawAt(
            colIndex: Int,
            value: String,
            right: Boolean = false
        ) {
            if (right) {
                val nextX = if (colIndex + 1 < cols.size) cols[colIndex + 1].x else RIGHT
                rowPaint.textAlign = Paint.Align.RIGHT
                canvas.drawText(value, nextX - 2f, y + 3f, rowPaint)
                rowPaint.textAlign = Paint.Align.LEFT
            } else {
                canvas.drawText(value, cols[colIndex].x + 2f, y + 3f, rowPaint)
            }
        }

        drawAt(0, item.rb.toString())

        // Name lines are spaced 8 points apart, which fits inside the 9-points-per-line row height
        // chosen by the caller.
        nameRows.forEachIndexed { index, name ->
            canvas.drawText(name, cols[1].x + 2f, y + 3f + index * 8f, rowPaint)
        }

        drawAt(2, item.unit ?: "-")
        drawAt(3, item.quantityText, right = true)
        drawAt(4, item.unitPriceText, right = true)
        drawAt(5, item.discountPercentText, right = true)
        drawAt(6, item.unitPriceWithDiscountText, right = true)
        drawAt(7, item.baseAmountText, right = true)
        drawAt(8, item.vatRateText, right = true)
        drawAt(9, item.vatAmountText, right = true)
        drawAt(10, item.unitPriceWithVatText, right = true)
        drawAt(11, item.totalAmountText, right = true)
    }

    /**
     * Left edges in points, with the last column running to RIGHT. The list positions are the
     * indices used by drawAt and by the header's special case for index 1, so reordering entries
     * moves data between columns.
     */
    private fun columns(): List<Column> {
        return listOf(
            Column(28f, listOf("RB")),
            Column(42f, listOf("Naziv artikla")),
            Column(204f, listOf("JM")),
            Column(224f, listOf("Kol.")),
            Column(257f, listOf("Cijena", "bez PDV")),
            Column(301f, listOf("Rabat")),
            Column(330f, listOf("Cijena", "sa rab.")),
            Column(376f, listOf("Poreska", "osnovica")),
            Column(423f, listOf("PDV")),
            Column(446f, listOf("Iznos", "PDV-a")),
            Column(486f, listOf("Cijena", "sa PDV")),
            Column(528f, listOf("Vrijednost", "sa PDV-om"))
        )
    }

    /**
     * Greedy word wrap: newlines become spaces, words are split on whitespace, and each word is
     * appended while the measured line still fits. A single word wider than maxWidth gets a line
     * of its own without being broken, so that line can exceed the width. Blank input returns an
     * empty list.
     */
    private fun wrapText(
        text: String,
        maxWidth: Float,
        paint: Paint,
        size: Float,
        bold: Boolean
    ): List<String> {
        // Measures with a copy set to the size and weight being drawn, so the widths match the
        // rendered text.
        val p = Paint(paint).apply {
            textSize = size
            typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
        }

        val normalized = text
            .replace("\n", " ")
            .trim()

        if (normalized.isBlank()) return emptyList()

        val words = normalized.split(Regex("\\s+"))
        val lines = mutableListOf<String>()
        var current = ""

        words.forEach { word ->
            val candidate = if (current.isBlank()) word else "$current $word"

            if (p.measureText(candidate) <= maxWidth) {
                current = candidate
            } else {
                if (current.isNotBlank()) lines.add(current)
                current = word
            }
        }

        if (current.isNotBlank()) lines.add(current)

        return lines
    }

    /**
     * Converts CRLF and lone CR to LF, then wraps each line separately. Blank lines are kept as
     * empty strings, so "a\r\n\r\nb" becomes ["a", "", "b"] and paragraph gaps survive.
     */
    private fun wrapTextPreserveLines(
        text: String,
        maxWidth: Float,
        paint: Paint,
        size: Float,
        bold: Boolean
    ): List<String> {
        val normalized = text
            .replace("\r\n", "\n")
            .replace('\r', '\n')

        val lines = mutableListOf<String>()

        normalized.split('\n').forEach { rawLine ->
            val wrapped = wrapText(rawLine, maxWidth, paint, size, bold)

            if (wrapped.isEmpty()) {
                lines.add("")
            } else {
                lines.addAll(wrapped)
            }
        }

        return lines
    }

    /**
     * When the store's flag is set, decodes the provisioned file; otherwise decodes the locally
     * chosen content URI. If that source gives no bitmap, falls back to the drawable resource
     * named drawableName; getIdentifier returns 0 when no such resource exists. Errors from
     * reading the path and from decoding are absorbed by runCatching.
     */
    private fun loadLogoBitmap(
        context: Context,
        provisioningStore: ProvisioningStore,
        drawableName: String
    ): Bitmap? {
        if (provisioningStore.getUseProvisionedLogo()) {
            val provisionedPath = runCatching {
                provisioningStore.getProvisionedLogoLocalPath() ?: ""
            }.getOrDefault("")

            if (provisionedPath.isNotBlank()) {
                runCatching {
                    BitmapFactory.decodeFile(provisionedPath)
                }.getOrNull()?.let { return it }
            }
        } else {
            val localUri = provisioningStore.getLocalLogoUri() ?: ""

            if (localUri.isNotBlank()) {
                val bitmap = runCatching {
                    context.contentResolver.openInputStream(Uri.parse(localUri))?.use { input ->
                        BitmapFactory.decodeStream(input)
                    }
                }.getOrNull()

                if (bitmap != null) {
                    return bitmap
                }
            }
        }

        if (drawableName.isNotBlank()) {
            val resId = context.resources.getIdentifier(
                drawableName,
                "drawable",
                context.packageName
            )

            if (resId != 0) {
                return BitmapFactory.decodeResource(context.resources, resId)
            }
        }

        return null
    }

    /**
     * Keeps the second and third slash-separated parts: "ab/15/7/x" becomes "15/7". A value with
     * fewer than three parts is returned unchanged.
     */
    private fun shortInvoiceNumber(value: String): String {
        val parts = value.split("/")

        return if (parts.size >= 3) {
            "${parts[1]}/${parts[2]}"
        } else {
            value
        }
    }

    /**
     * One table column: its left edge and its title, in one or two lines.
     */
    private data class Column(
        val x: Float,
        val titleLines: List<String>
    )
}
