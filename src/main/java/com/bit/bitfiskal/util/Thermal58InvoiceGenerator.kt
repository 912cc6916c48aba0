/*
 * Builds a 58mm thermal receipt for one invoice as plain text, one entry per line, aiming at 32
 * columns. generate parses the invoice's item JSON and sums the per-item base, VAT and discount
 * amounts. It then appends seller and unit data, an optional customer block, a name line plus a
 * fixed-width column line per item, totals, payment, the composed invoice number and fiscal
 * metadata to one StringBuilder. Helpers center, right-align or word-wrap text to WIDTH, and the
 * number formatters force comma decimals with dot grouping whatever the locale.
 */
package com.bit.bitfiskal.util

import com.bit.bitfiskal.data.local.InvoiceEntity
import com.bit.bitfiskal.domain.model.InvoiceItem
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONArray

/**
 * Tekstualni gotovi model za termalni štampač širine 58mm.
 *
 * Koristi monospace font (32 karaktera po liniji).
 *
 * Poseban marker:
 *  - "[[B]]" na početku linije označava bold
 */
object Thermal58InvoiceGenerator {

    private const val WIDTH = 32
    private const val BOLD_MARKER = "[[B]]"

    private const val LINE = "--------------------------------"

    fun generate(
        invoice: InvoiceEntity,
        sellerName: String,
        sellerAddress: String,
        sellerPib: String,
        sellerPdv: String? = null,
        pjName: String,
        pjAddress: String,
        enuCode: String,
        businessUnitCode: String,
        operatorDisplay: String? = null,
        footerText: String? = null
    ): String {
        val sb = StringBuilder()
        val dtFmt = SimpleDateFormat("d.M.yyyy. HH:mm:ss", Locale.getDefault())
        // A blank or malformed JSON string yields no items, so the table is empty and all three
        // sums below are 0,00.
        val items = parseItemsJson(invoice.itemsJson)

        val totalBase = items.sumOf { it.baseAmount }
        val totalVat = items.sumOf { it.vatAmount }
        val totalDiscount = items.sumOf { it.discountAmount }

        // Zaglavlje
        val title = if (invoice.invoiceType == "CORRECTIVE") "KOREKTIVNI RACUN" else "RACUN"
        // The marker goes in front of the centering spaces, so padding is computed on the title
        // alone; RACUN (5 chars) gets 13 leading spaces.
        sb.addLine(BOLD_MARKER + centerText(title))
        sb.addLine("")

        // Firma
        wrap(sellerName).forEach { sb.addLine(BOLD_MARKER + centerText(it)) }

        wrap(sellerAddress).forEach { sb.addCenter(it) }

        sb.addCenter("PIB: $sellerPib")
        // A null or blank VAT number prints nothing rather than an empty PDV line.
        sellerPdv?.takeIf { it.isNotBlank() }?.let { sb.addCenter("PDV: $it") }

        wrap(pjName).forEach { sb.addCenter(it) }
        wrap(pjAddress).forEach { sb.addCenter(it) }

        sb.addSeparator()

        // The whole customer block, including its closing separator, appears only when a non-blank
        // customer name exists; address, city and PIB alone are not printed.
        invoice.customerName?.takeIf { it.isNotBlank() }?.let { customerName ->
            sb.addLine("Kupac:")

            wrap(customerName).forEach { sb.addLine(it) }

            val addr = listOfNotNull(
                invoice.customerAddress?.takeIf { it.isNotBlank() },
                invoice.customerCity?.takeIf { it.isNotBlank() }
            ).joinToString(", ")

            if (addr.isNotBlank()) {
                wrap(addr).forEach { sb.addLine(it) }
            }

            invoice.customerPib?.takeIf { it.isNotBlank() }?.let {
                sb.addLine("PIB/JMBG: $it")
            }

            sb.addSeparator()
        }

        // Tabela artikala (fiksna širina kolona)
        // Kol.  x   Cijena Pop   PDV  Iznos
        sb.addLine(itemHeader())
        sb.addSeparator()

        // The prefix falls back from a non-blank code to the numeric item id, then to nothing, in
        // which case the line starts directly with the name.
        items.forEach { item ->
            val code = (item.code?.takeIf { it.isNotBlank() } ?: item.itemId?.toString() ?: "")
            val nameWithCode = buildString {
                if (code.isNotBlank()) append(code).append(" ")
                append(item.name)
                // opcionalno: jedinica u istom redu/nastavku (ne ide u kolone)
                item.unit?.takeIf { it.isNotBlank() }?.let { append(" ").append(it) }
            }

            wrap(nameWithCode).forEach { sb.addLine(it) }

            // Unit price is recovered from the line total rather than read from unitPrice: a total
            // of 12.00 over quantity 3 prints 4,00, and zero quantity prints the total to avoid
            // dividing by zero.
            val unitPrice = if (item.quantity == 0.0) item.total else item.total / item.quantity

            sb.addLine(
                itemLine(
                    qty = formatQty(item.quantity),
                    price = money(unitPrice),
                    discount = formatPercent(item.discountPercent) + "%",
                    vat = formatPercent(item.vatRate) + "%",
                    sumValue = money(item.total)
                )
            )

            sb.addSeparator()
        }

        // Sumarno
        sb.addRow("Popust", money(totalDiscount))
        sb.addRow("Osnovica", money(totalBase))
        sb.addRow("PDV", money(totalVat))

        sb.addSeparator()

        // Ukupno u EUR (bold)
        sb.addLine(BOLD_MARKER + rowText("UKUPNO (EUR):", money(invoice.totalAmount)))


        // Stil plaćanja
        sb.addSeparator()
        sb.addRow(paymentMethodLabel(invoice.paymentMethod), money(invoice.totalAmount))

        // Broj računa
        sb.addSeparator()
        sb.addCenter("Broj racuna")
        // Joined as unit/number/year/ENU, with the year taken from the creation time in the
        // device's default time zone.
        val invCode = "${businessUnitCode}/${invoice.number}/${getYear(invoice)}/$enuCode"
        sb.addCenter(invCode)

        // Tip + meta
        sb.addSeparator()
        // The type label is chosen from the payment method: only TRANSFER and ACCOUNT give the
        // non-cash label, so CARD prints as the cash type.
        sb.addLine("Tip racuna: ${invoiceTypeLabel(invoice.paymentMethod)}")
        sb.addLine("Datum: ${dtFmt.format(Date(invoice.createdAtEpochMillis))}")
        // An explicit display name wins, then the operator stored on the invoice, then a dash.
        sb.addLine("Operater: ${operatorDisplay ?: invoice.operatorName ?: "-"}")
        sb.addLine("ENU: $enuCode")
        sb.addLine("PJ: $businessUnitCode")

        // Label and value go on separate lines so long fiscal codes can wrap across the full
        // width.
        sb.addLabelValueBlock("JIKR:", invoice.jikr ?: "-")
        sb.addLabelValueBlock("IKOF:", invoice.ikof ?: "-")

        sb.addSeparator()

        // The footer is trimmed first, so whitespace-only text adds no lines.
        footerText?.trim()?.takeIf { it.isNotBlank() }?.let { footer ->
            wrap(footer).forEach { sb.addCenter(it) }
        }

        return sb.toString()
    }

    private fun StringBuilder.addLine(s: String) {
        append(s).append('\n')
    }

    private fun StringBuilder.addSeparator() {
        addLine(LINE)
    }

    private fun centerText(content: String): String {
        val t = content.trim()
        val len = t.length
        // Left padding is rounded down and never negative: text of 32 or more chars gets no
        // padding and is not shortened.
        val pad = ((WIDTH - len) / 2).coerceAtLeast(0)
        return " ".repeat(pad) + t
    }

    private fun StringBuilder.addCenter(content: String) {
        addLine(centerText(content))
    }

    /**
     * Jedan red: left lijevo, right desno poravnato na WIDTH.
     */
    private fun StringBuilder.addRow(left: String, right: String) {
        addLine(rowText(left, right))
    }

    private fun rowText(left: String, right: String): String {
        val l = left.take(WIDTH)
        val r = right.take(WIDTH)
        // Each side is cut to WIDTH and at least one space separates them, so a pair longer than
        // 32 runs past the width; Popust (6) with 1.234,50 (8) gets 18 spaces for exactly 32.
        val space = (WIDTH - l.length - r.length).coerceAtLeast(1)
        return l + " ".repeat(space) + r
    }

    /**
     * Greedy word wrap to WIDTH after collapsing runs of whitespace; blank input returns one empty
     * string, so callers still emit one empty line.
     */
    private fun wrap(text: String): List<String> {
        val t = text.trim().replace(Regex("\\s+"), " ")
        if (t.isBlank()) return listOf("")

        val words = t.split(" ")
        val lines = ArrayList<String>()
        var cur = ""

        fun flush() {
            if (cur.isNotBlank()) lines.add(cur)
            cur = ""
        }

        for (w in words) {
            if (cur.isBlank()) {
                // A single word longer than WIDTH is cut into 32-char pieces, each its own line; a
                // 40-char word becomes lines of 32 and 8, and the next word starts a fresh line
                // instead of joining the 8-char tail.
                if (w.length <= WIDTH) cur = w else {
                    // hard-break
                    val chunks = w.chunked(WIDTH)
                    chunks.forEach { lines.add(it) }
                    cur = ""
                }
            } else {
                val candidate = "$cur $w"
                if (candidate.length <= WIDTH) {
                    cur = candidate
                } else {
                    flush()
                    if (w.length <= WIDTH) cur = w else {
                        val chunks = w.chunked(WIDTH)
                        chunks.forEach { lines.add(it) }
                        cur = ""
                    }
                }
            }
        }

        flush()
        return lines
    }

    private fun StringBuilder.addLabelValueBlock(label: String, value: String) {
        addLine(label)
        wrap(value).forEach { addLine(it) }
    }

    // kolone
    private fun itemHeader(): String {
        // Column widths 5+2+7+5+5+8 add up to WIDTH; itemLine repeats the same numbers, so header
        // and rows only stay aligned if both change together.
        val qtyW = 5
        val x = 2
        val priceW = 7
        val discW = 5
        val vatW = 5
        val sumW = 8

        return "Kol.".padEnd(qtyW) +
                "x".padEnd(x) +
                "Cijena".padEnd(priceW) +
                "Pop".padEnd(discW) +
                "PDV".padEnd(vatW) +
                "Iznos".padStart(sumW)
    }


    private fun itemLine(
        qty: String,
        price: String,
        discount: String,
        vat: String,
        sumValue: String
    ): String {
        val qtyW = 5
        val x = 2
        val priceW = 7
        val discW = 5
        val vatW = 5
        val sumW = 8

        // padEnd and padStart only pad, so a value wider than its column shifts everything after
        // it to the right instead of being cut.
        return qty.padEnd(qtyW) +
                "x".padEnd(x) +
                price.padEnd(priceW) +
                discount.padEnd(discW) +
                vat.padEnd(vatW) +
                sumValue.padStart(sumW)
    }

    private fun parseItemsJson(json: String): List<InvoiceItem> {
        if (json.isBlank()) return emptyList()
        // An exception while reading any entry discards the whole list, not just that entry.
        return try {
            val arr = JSONArray(json)
            val out = ArrayList<InvoiceItem>(arr.length())
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // itemId is set only when present and not JSON null; optString gives an empty
                // string for a missing key, which ifBlank turns into null, and missing numbers
                // default to 0.0.
                out.add(
                    InvoiceItem(
                        itemId = if (o.has("itemId") && !o.isNull("itemId")) o.getLong("itemId") else null,
                        name = o.optString("name"),
                        code = o.optString("code").ifBlank { null },
                        quantity = o.optDouble("quantity", 0.0),
                        unit = o.optString("unit").ifBlank { null },
                        unitPrice = o.optDouble("unitPrice", 0.0),
                        vatRate = o.optDouble("vatRate", 0.0),
                        itemType = o.optString("itemType").ifBlank { null },
                        discountPercent = o.optDouble("discountPercent", 0.0)
                    )
                )
            }
            out
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Matched case-insensitively; unknown methods are printed as given.
     */
    private fun paymentMethodLabel(value: String): String = when (value.uppercase(Locale.ROOT)) {
        "CASH" -> "Gotovina"
        "CARD" -> "Kartica"
        "ACCOUNT", "TRANSFER" -> "Virman"
        "ADVANCE" -> "Avans"
        else -> value
    }

    private fun invoiceTypeLabel(value: String): String = when (value.uppercase(Locale.ROOT)) {
        "TRANSFER", "ACCOUNT" -> "Bezgotovinski"
        else -> "Gotovinski"
    }

    private fun formatPercent(value: Double): String {
        // Whole numbers print without decimals (21.0 gives 21), others as two-decimal money (7.5
        // gives 7,50).
        return if (value % 1.0 == 0.0) value.toInt().toString() else money(value)
    }

    private fun formatQty(value: Double): String {
        val symbols = DecimalFormatSymbols(Locale.getDefault()).apply {
            decimalSeparator = ','
            groupingSeparator = '.'
        }
        // Up to three decimals with trailing zeros dropped: 2.0 gives 2, 1234.5 gives 1.234,5.
        val formatter = DecimalFormat("#,##0.###", symbols)
        return formatter.format(value)
    }

    private fun money(value: Double): String {
        val symbols = DecimalFormatSymbols(Locale.getDefault()).apply {
            decimalSeparator = ','
            groupingSeparator = '.'
        }
        // Always two decimals with DecimalFormat's default half-even rounding: 1234.5 gives
        // 1.234,50.
        val formatter = DecimalFormat("#,##0.00", symbols)
        return formatter.format(value)
    }

    private fun getYear(invoice: InvoiceEntity): String {
        val cal = Calendar.getInstance().apply { timeInMillis = invoice.createdAtEpochMillis }
        return cal.get(Calendar.YEAR).toString()
    }

}
