/*
 * Renders a BasicReportData into a plain-text receipt whose lines are laid out for a fixed
 * 42-character width. format appends the header, period, tax buckets, totals, invoice groups,
 * payment categories and cash calculation, top to bottom, through small StringBuilder extensions
 * that each end a line with a newline. Before anything is rendered, mergePayments folds the raw
 * payment codes into five fixed categories. money and formatVat produce numbers with a comma
 * decimal and dot grouping.
 */
package com.bit.bitfiskal.util

import com.bit.bitfiskal.domain.model.BasicReportData
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object BasicReportReceiptFormatter {
    /**
     * Drives separator length, title centering and row alignment alike, so changing it reshapes
     * the whole receipt.
     */
    private const val WIDTH = 42

    fun format(report: BasicReportData): String {
        val sb = StringBuilder()
        // One formatter per call serves the period bounds and the generation time, all in the
        // device's default time zone and locale.
        val dateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault())
        // Computed once up front; any category with no matching payment prints 0,00 through the ?:
        // 0.0 fallbacks below.
        val paymentMap = mergePayments(report)

        sb.formatCenter(report.reportTitle)
        sb.formatLine(report.companyName)
        sb.formatLine(report.companyAddress)
        sb.formatLine("PIB: " + report.companyPib)
        // The unit and ENU lines are skipped when null or blank, so the header's line count varies
        // between reports.
        report.businessUnitName?.takeIf { it.isNotBlank() }?.let { sb.formatLine(it) }
        report.businessUnitAddress?.takeIf { it.isNotBlank() }?.let { sb.formatLine(it) }
        report.enuCode?.takeIf { it.isNotBlank() }?.let { sb.formatLine("ENU: $it") }
        sb.formatSeparator()
        sb.formatLine("OD: " + dateFormat.format(Date(report.fromEpochMillis)))
        sb.formatLine("DO: " + dateFormat.format(Date(report.toEpochMillis)))
        sb.formatSeparator()
        sb.formatCenter("PORESKE STOPE")
        // Each bucket prints three rows and its own separator; with an empty list the section
        // title is followed directly by the exempt turnover row.
        report.taxBuckets.forEach { bucket ->
            sb.formatRow("Ukupno za " + formatVat(bucket.vatRate), money(bucket.totalAmount))
            sb.formatRow("Osnovica za " + formatVat(bucket.vatRate), money(bucket.baseAmount))
            sb.formatRow("Iznos PDV za " + formatVat(bucket.vatRate), money(bucket.vatAmount))
            sb.formatSeparator()
        }
        sb.formatRow("Oslobođen promet", money(report.exemptTurnover))
        sb.formatRow("Ukupan popust", money(report.totalDiscount))
        sb.formatSeparator()
        sb.formatCenter("UKUPNO")
        sb.formatRow("Ukupna osnovica", money(report.totalBase))
        sb.formatRow("Ukupno porez", money(report.totalTax))
        sb.formatRow("Ukupan promet", money(report.totalTurnover))
        sb.formatSeparator()
        sb.formatCenter("RACUNI")
        sb.formatRow("Ukupan broj racuna", report.regularInvoices.count.toString())
        sb.formatRow("Ukupan promet", money(report.regularInvoices.totalAmount))
        sb.formatRow("Ukupan porez", money(report.regularInvoices.totalTax))
        sb.formatSeparator()
        sb.formatCenter("RACUNI SA KOREKCIJOM")
        sb.formatRow("Ukupan broj racuna", report.correctionInvoices.count.toString())
        sb.formatRow("Ukupan promet", money(report.correctionInvoices.totalAmount))
        sb.formatRow("Ukupan porez", money(report.correctionInvoices.totalTax))
        sb.formatSeparator()
        sb.formatCenter("RACUNI U OFFLINE REZIMU")
        sb.formatRow("Ukupan broj racuna", report.offlineInvoices.count.toString())
        sb.formatRow("Ukupan promet", money(report.offlineInvoices.totalAmount))
        sb.formatRow("Ukupan porez", money(report.offlineInvoices.totalTax))
        sb.formatSeparator()
        sb.formatCenter("RACUNI ORDER")
        sb.formatRow("Ukupan broj racuna", report.orderInvoices.count.toString())
        sb.formatRow("Ukupan promet", money(report.orderInvoices.totalAmount))
        sb.formatRow("Ukupan porez", money(report.orderInvoices.totalTax))
        sb.formatSeparator()
        sb.formatCenter("NACINI PLACANJA")
        sb.formatRow("Gotovina", money(paymentMap["Gotovina"] ?: 0.0))
        sb.formatRow("Kartica", money(paymentMap["Kartica"] ?: 0.0))
        sb.formatRow("Virman", money(paymentMap["Virman"] ?: 0.0))
        sb.formatRow("Avans", money(paymentMap["Avans"] ?: 0.0))
        sb.formatRow("Order", money(paymentMap["Order"] ?: 0.0))
        sb.formatSeparator()
        sb.formatCenter("KALKULACIJA GOTOVINE")
        sb.formatRow("Inicijalni depozit", money(report.cashMovement.initialDeposit))
        sb.formatRow("Withdraw", money(report.cashMovement.withdrawals))
        sb.formatRow("Gotovinski promet", money(report.cashTurnover))
        sb.formatRow("Bezgotovinski promet", money(report.nonCashTurnover))
        sb.formatRow("Ukupan promet", money(report.totalTurnover))
        sb.formatSeparator()
        sb.formatLine("Datum dokumenta:")
        sb.formatLine(dateFormat.format(Date(report.generatedAtEpochMillis)))
        // A null operator prints as "-".
        sb.formatLine("Operater: " + (report.operatorName ?: "-"))
        return sb.toString()
    }

    private fun StringBuilder.formatLine(text: String = "") {
        append(text).append('\n')
    }

    private fun StringBuilder.formatSeparator() {
        formatLine("-".repeat(WIDTH))
    }

    private fun StringBuilder.formatCenter(text: String) {
        val clean = text.trim()
        // Integer division truncates: a 10-character title gets (42 - 10) / 2 = 16 spaces. A title
        // of 42 or more characters gets no padding and is not cut.
        val pad = ((WIDTH - clean.length) / 2).coerceAtLeast(0)
        formatLine(" ".repeat(pad) + clean)
    }

    private fun StringBuilder.formatRow(label: String, value: String) {
        // Label and value are each capped at WIDTH, and the gap is at least one space so they
        // never touch. For example, "Ukupno porez" (12) and "1.234,50" (8) get 22 spaces, making
        // 42. Once the two together pass 41 characters, the line runs past WIDTH.
        val safeLabel = label.take(WIDTH)
        val safeValue = value.take(WIDTH)
        val gap = (WIDTH - safeLabel.length - safeValue.length).coerceAtLeast(1)
        formatLine(safeLabel + " ".repeat(gap) + safeValue)
    }

    // Groups payment method codes into the receipt's fixed payment categories.
    private fun mergePayments(report: BasicReportData): Map<String, Double> {
        var cash = 0.0
        var card = 0.0
        var transfer = 0.0
        var advance = 0.0
        var order = 0.0
        // Codes match case-insensitively; TRANSFER and ACCOUNT both count toward Virman, repeated
        // codes accumulate, and unknown codes are dropped, so the category totals can be lower
        // than all payments.
        report.paymentMethods.forEach { method ->
            when (method.code.uppercase(Locale.getDefault())) {
                "CASH" -> cash += method.amount
                "CARD" -> card += method.amount
                "TRANSFER", "ACCOUNT" -> transfer += method.amount
                "ADVANCE" -> advance += method.amount
                "ORDER" -> order += method.amount
            }
        }
        // These keys must match the lookups in format exactly, or that row silently prints 0,00.
        return mapOf(
            "Gotovina" to cash,
            "Kartica" to card,
            "Virman" to transfer,
            "Avans" to advance,
            "Order" to order
        )
    }

    private fun money(value: Double): String = moneyNumber(value)

    private fun moneyNumber(value: Double): String {
        // Separators are forced whatever the locale, so 1234.5 formats as "1.234,50"; a new
        // formatter is built on every call.
        val symbols = DecimalFormatSymbols(Locale.getDefault()).apply {
            decimalSeparator = ','
            groupingSeparator = '.'
        }
        val decimal = DecimalFormat("#,##0.00", symbols)
        return decimal.format(value)
    }

    private fun formatVat(vatRate: Double): String {
        // Whole rates print without decimals, so 20.0 gives "20%", while 10.5 goes through the
        // money format and gives "10,50%".
        return if (vatRate % 1.0 == 0.0) {
            vatRate.toInt().toString() + "%"
        } else {
            moneyNumber(vatRate) + "%"
        }
    }
}
