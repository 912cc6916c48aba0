/*
 * Builds a plain-text receipt for a 48-column thermal printer from an invoice entity and seller
 * and business-unit details. generate parses the item JSON once and derives the summary sums from
 * the parsed items. It then appends sections in a fixed order: header, seller, unit, optional
 * customer, items, totals, VAT recap, payment, invoice number, meta fields and optional footer.
 * Every line goes through helpers that pad, center or wrap to WIDTH and end it with a newline. The
 * object keeps no mutable state, because each call fills its own StringBuilder.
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

object Thermal80InvoiceGenerator {

    /**
     * Column count used by separators, centering, rows and wrapping.
     */
    private const val WIDTH = 48
    /**
     * Prepended before the centering spaces, so padding is computed as if the marker were absent;
     * the returned text keeps the marker verbatim.
     */
    private const val BOLD_MARKER = "[[B]]"

    /**
     * The Popust, Osnovica and PDV rows are summed from the parsed items, while UKUPNO and the
     * payment row print invoice.totalAmount unchanged, so the two can disagree.
     */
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
        // Unparseable or blank JSON gives an empty list, which prints no item rows and zero sums.
        val items = parseItemsJson(invoice.itemsJson)

        val sb = StringBuilder()
        // Day and month are unpadded, and the default locale and time zone apply.
        val dateFormat = SimpleDateFormat("d.M.yyyy. HH:mm:ss", Locale.getDefault())

        val baseTotal = items.sumOf { it.baseAmountExact }
        val vatTotal = items.sumOf { it.vatAmountExact }
        val discountTotal = items.sumOf { it.discountAmountExact }

        // HEADER
        line(
            sb,
            BOLD_MARKER + centerText(
                if (invoice.invoiceType == "CORRECTIVE") {
                    "KOREKTIVNI RACUN"
                } else {
                    "RACUN"
                }
            )
        )

        line(sb)

        // Each wrapped piece is bolded and centered separately, so a long name becomes several
        // bold lines.
        wrap(sellerName).forEach { line(sb, BOLD_MARKER + centerText(it)) }
        wrap(sellerAddress).forEach { center(sb, it) }
        center(sb, "PIB: $sellerPib")
        // The PDV line is printed only for a non-blank value.
        sellerPdv?.takeIf { it.isNotBlank() }?.let {
            center(sb, "PDV: $it")
        }

        line(sb)

        wrap(pjName).forEach { line(sb, BOLD_MARKER + centerText(it)) }
        wrap(pjAddress).forEach { center(sb, it) }

        sep(sb)

        // The whole customer block and its trailing separator appear only when the customer name
        // is non-blank.
        invoice.customerName
            ?.takeIf { it.isNotBlank() }
            ?.let {
                line(sb, "Kupac:")

                // Puno ime i prezime ispisujemo bez skraćivanja
                // i bez ellipsis karaktera.
                wrap(it).forEach { line(sb, it) }

                // Only non-blank parts are joined, so a blank city with address "Main 1" yields
                // just "Main 1".
                val customerAddressLine = listOfNotNull(
                    invoice.customerAddress?.takeIf { it.isNotBlank() },
                    invoice.customerCity?.takeIf { it.isNotBlank() }
                ).joinToString(", ")

                if (customerAddressLine.isNotBlank()) {
                    wrap(customerAddressLine).forEach { line(sb, it) }
                }

                invoice.customerPib
                    ?.takeIf { it.isNotBlank() }
                    ?.let { line(sb, "PIB/JMBG: $it") }

                sep(sb)
            }

        // ITEMS (SA FISKALNIM BREAKDOWN-OM)
        line(sb, itemHeader())
        sep(sb)

        // The code falls back to itemId, then to nothing; a code "A12", name "Hleb" and unit "kom"
        // give the title "A12 Hleb kom".
        items.forEach { item ->
            val code = item.code?.takeIf { it.isNotBlank() }
                ?: item.itemId?.toString()
                ?: ""

            val title = buildString {
                if (code.isNotBlank()) {
                    append(code)
                    append(" ")
                }
                append(item.name)
                item.unit?.takeIf { it.isNotBlank() }?.let {
                    append(" ")
                    append(it)
                }
            }

            wrap(title).forEach { line(sb, it) }

            val quantity = formatQuantity3(item.quantity)
            val unitPrice = money(item.unitPrice)

            val discountPercent = formatPercent(item.discountPercent)
            val discountAmount = money(item.discountAmount)

            val vatRate = formatPercent(item.vatRate) + "%"
            val total = money(item.total)

            // The discount column shows amount and percent together, e.g. "-1,50 (10%)"; padEnd
            // never truncates, so long values push later columns right.
            line(
                sb,
                itemLine(
                    quantity,
                    unitPrice,
                    "-$discountAmount ($discountPercent%)",
                    vatRate,
                    total
                )
            )

            sep(sb)
        }

        row(sb, "Popust", money(discountTotal))
        row(sb, "Osnovica", money(baseTotal))
        row(sb, "PDV", money(vatTotal))

        sep(sb)

        // Bold grand total, left label and right amount spread across the full width.
        line(sb, BOLD_MARKER + rowText("UKUPNO (EUR):", money(invoice.totalAmount)))

        sep(sb)

        // PDV REKAPITULACIJA
        center(sb, "PDV rekapitulacija")
        line(sb, vatHeader())
        sep(sb)

        // One recap line is printed per distinct VAT rate.
        buildVatRows(items).forEach { row ->
            line(sb, vatLine(money(row.base), row.rate, money(row.vat), money(row.total)))
        }

        sep(sb)

        row(sb, paymentMethodLabel(invoice.paymentMethod), money(invoice.totalAmount))

        sep(sb)

        // BROJ RACUNA
        center(sb, "Broj racuna")

        // The number is composed as unit/number/year/ENU, with the year taken from the creation
        // timestamp.
        val fullNumber =
            "${businessUnitCode}/${invoice.number}/${getYear(invoice)}/${enuCode}"

        center(sb, fullNumber)

        sep(sb)

        // META
        line(sb, "Tip racuna: ${invoiceTypeLabel(invoice.paymentMethod)}")
        line(sb, "Datum: ${dateFormat.format(Date(invoice.createdAtEpochMillis))}")

        // An explicit operatorDisplay wins over the stored operator name, and "-" is printed when
        // both are null.
        val operatorText = operatorDisplay
            ?: invoice.operatorName
            ?: "-"

        line(sb, "Operater: $operatorText")

        line(sb, "ENU: $enuCode")
        line(sb, "PJ: $businessUnitCode")

        val jikrText = invoice.jikr ?: "-"
        val ikofText = invoice.ikof ?: "-"

        // Label and value go on separate lines because the value is wrapped to full width.
        labelValueBlock(sb, "JIKR:", jikrText)
        labelValueBlock(sb, "IKOF:", ikofText)

        sep(sb)

        // Tekst ispod JIKR-a i IKOF-a je opcioni podtekst na računu,
        // generator ga ovdje ispisuje centriran.
        footerText
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.let { footer ->
                wrap(footer).forEach { line ->
                    center(sb, line)
                }
            }

        return sb.toString()
    }

    private fun line(sb: StringBuilder, text: String = "") {
        sb.append(text).append('\n')
    }

    private fun sep(sb: StringBuilder) {
        line(sb, "-".repeat(WIDTH))
    }

    /**
     * Only left padding is added: "RACUN" (5 chars) gets (48-5)/2 = 21 spaces, and text of 48
     * chars or more gets none and is not cut.
     */
    private fun centerText(text: String): String {
        val t = text.trim()
        val pad = ((WIDTH - t.length) / 2).coerceAtLeast(0)
        return " ".repeat(pad) + t
    }

    private fun center(sb: StringBuilder, text: String) {
        line(sb, centerText(text))
    }

    /**
     * Each side is cut to WIDTH and at least one space is kept, e.g. "PDV" and "12,00" get 48-3-5
     * = 40 spaces; two long sides can still exceed WIDTH.
     */
    private fun rowText(left: String, right: String): String {
        val l = left.take(WIDTH)
        val r = right.take(WIDTH)
        val spaces = (WIDTH - l.length - r.length).coerceAtLeast(1)
        return l + " ".repeat(spaces) + r
    }

    private fun row(sb: StringBuilder, left: String, right: String) {
        line(sb, rowText(left, right))
    }

    /**
     * Greedy word wrap after collapsing all whitespace runs to single spaces; blank input yields
     * one empty line so callers still print something.
     */
    private fun wrap(text: String): List<String> {
        val clean = text.trim().replace(Regex("\\s+"), " ")
        if (clean.isBlank()) return listOf("")
        val out = mutableListOf<String>()
        var current = ""
        clean.split(" ").forEach { word ->
            if (current.isBlank()) {
                // A word longer than WIDTH is split into 48-char chunks, each its own line; a
                // 100-char word gives 48, 48 and 4, and the next word starts a new line.
                if (word.length > WIDTH) {
                    word.chunked(WIDTH).forEach { out.add(it) }
                    current = ""
                } else {
                    current = word
                }
            } else if ((current + " " + word).length <= WIDTH) {
                current += " $word"
            } else {
                // The current line is flushed before the word that would overflow it.
                out.add(current)
                if (word.length > WIDTH) {
                    word.chunked(WIDTH).forEach { out.add(it) }
                    current = ""
                } else {
                    current = word
                }
            }
        }
        // The last partial line is flushed here.
        if (current.isNotBlank()) out.add(current)
        return out
    }

    private fun labelValueBlock(sb: StringBuilder, label: String, value: String) {
        line(sb, label)
        wrap(value).forEach { line(sb, it) }
    }

    /**
     * Column widths 8+2+10+15+3+10 add up to WIDTH, and itemLine must use the same widths to stay
     * aligned with this header.
     */
    private fun itemHeader(): String {
        return "Kol.".padEnd(8) + "x".padEnd(2) + "Cijena".padEnd(10) + "Popust".padEnd(15) + "PDV".padEnd(3) + "Iznos".padStart(10)
    }

    private fun itemLine(q: String, p: String, disc: String, vat: String, total: String): String {
        return q.padEnd(8) + "x".padEnd(2) + p.padEnd(10) + disc.padEnd(15) + vat.padEnd(3) + total.padStart(10)
    }

    private fun vatHeader(): String {
        // Four 12-char columns fill WIDTH, matching vatLine.
        return "Osnovica".padEnd(12) + "Stopa PDV".padEnd(12) + "Iznos PDV".padEnd(12) + "Vrijednost".padStart(12)
    }

    private fun vatLine(a: String, b: String, c: String, d: String): String {
        return a.padEnd(12) + b.padEnd(12) + c.padEnd(12) + d.padStart(12)
    }

    /**
     * rate holds the already formatted label such as "21%", while the amounts stay raw for later
     * money formatting.
     */
    private data class VatRow(val rate: String, val base: Double, val vat: Double, val total: Double)

    /**
     * Items are grouped by their exact Double rate and sorted highest first, e.g. 21, 7, 0.
     */
    private fun buildVatRows(items: List<InvoiceItem>): List<VatRow> {
        return items
            .groupBy { it.vatRate }
            .toSortedMap(compareByDescending { it })
            .map { (rate, list) ->
                VatRow(formatPercent(rate) + "%", list.sumOf { it.baseAmountExact }, list.sumOf { it.vatAmountExact }, list.sumOf { it.totalExact })
            }
    }

    /**
     * Missing numbers default to 0.0 and blank strings become null; any exception drops every
     * item, not just the bad entry.
     */
    private fun parseItemsJson(json: String): List<InvoiceItem> {
        if (json.isBlank()) return emptyList()
        return try {
            val arr = JSONArray(json)
            List(arr.length()) { i ->
                val o = arr.getJSONObject(i)
                InvoiceItem(
                    itemId = if (o.has("itemId") && !o.isNull("itemId")) o.getLong("itemId") else null,
                    name = o.optString("name"),
                    code = o.optString("code").takeIf { it.isNotBlank() },
                    quantity = o.optDouble("quantity", 0.0),
                    unit = o.optString("unit").takeIf { it.isNotBlank() },
                    unitPrice = o.optDouble("unitPrice", 0.0),
                    vatRate = o.optDouble("vatRate", 0.0),
                    itemType = o.optString("itemType").takeIf { it.isNotBlank() },
                    discountPercent = o.optDouble("discountPercent", 0.0)
                )
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Matching ignores case, and unknown methods are printed as given.
     */
    private fun paymentMethodLabel(v: String) = when (v.uppercase()) {
        "CARD" -> "Kartica"
        "CASH" -> "Gotovina"
        "ACCOUNT", "TRANSFER" -> "Virman"
        "ADVANCE" -> "Avans"
        else -> v
    }
    /**
     * Every method other than TRANSFER or ACCOUNT, card included, is labelled Gotovinski.
     */
    private fun invoiceTypeLabel(v: String) = when (v.uppercase()) {
        "TRANSFER", "ACCOUNT" -> "Bezgotovinski"
        else -> "Gotovinski"
    }

    /**
     * Whole values lose their decimals (21.0 gives "21"), while fractional ones use money format
     * (10.5 gives "10,50").
     */
    private fun formatPercent(value: Double): String {
        return if (value % 1.0 == 0.0) {
            value.toInt().toString()
        } else {
            money(value)
        }
    }

    /**
     * Separators are forced regardless of locale, e.g. 2.5 gives "2,500".
     */
    private fun formatQuantity3(value: Double): String {
        val symbols = DecimalFormatSymbols(Locale.getDefault()).apply {
            decimalSeparator = ','
            groupingSeparator = '.'
        }
        return DecimalFormat("0.000", symbols).format(value)
    }

    /**
     * Dot groups thousands and comma marks decimals, e.g. 1234.5 gives "1.234,50"; DecimalFormat
     * rounds half-even by default.
     */
    private fun money(value: Double): String {
        val symbols = DecimalFormatSymbols(Locale.getDefault()).apply {
            decimalSeparator = ','
            groupingSeparator = '.'
        }
        return DecimalFormat("#,##0.00", symbols).format(value)
    }

    /**
     * The year is resolved in the default time zone, so a timestamp near New Year can map to
     * either year.
     */
    private fun getYear(invoice: InvoiceEntity): String {
        val cal = Calendar.getInstance()
        cal.timeInMillis = invoice.createdAtEpochMillis

        return cal.get(Calendar.YEAR).toString()
    }
}
