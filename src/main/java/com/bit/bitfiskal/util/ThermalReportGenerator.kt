/*
 * Turns a BasicReportData into the plain text of a fiscal period report for a thermal printer.
 * generate writes every section line by line, and all text passes through sanitize before center,
 * row or wrap fit it to a fixed column count. Payment amounts are first folded into five labelled
 * totals by mergePayments, and amounts go through money so they always use a comma decimal and dot
 * grouping. Lines meant to be bold start with the BOLD marker, which is left in the returned
 * string.
 */
package com.bit.bitfiskal.util

import com.bit.bitfiskal.domain.model.BasicReportData
import com.bit.bitfiskal.domain.model.PaymentMethodReport
import com.bit.bitfiskal.domain.model.TaxBucketReport
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ThermalReportGenerator {

    /**
     * The marker is added outside center and row, so it is not counted in the column width and a
     * bold line is padded as if the marker were absent.
     */
    private const val BOLD = "[[B]]"

    fun generate(report: BasicReportData, paperWidth: String): String {
        // "80" gives 48 columns, and any other value falls back to 32.
        val width = if (paperWidth == "80") 48 else 32
        val separator = "-".repeat(width)
        val dateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault())
        // The payment totals are computed once, before the text is built, so the PLACANJA section
        // can look them up by label.
        val paymentMap = mergePayments(report)

        return buildString {
            appendLine(BOLD + center(width, report.reportTitle))
            appendLine(separator)
            wrap(width, report.companyName).forEach { appendLine(BOLD + center(width, it)) }
            wrap(width, report.companyAddress).forEach { appendLine(center(width, it)) }
            appendLine(center(width, "PIB: ${report.companyPib}"))
            // The business unit name, its address and the ENU code each appear only when they are
            // non-null and not blank.
            report.businessUnitName
                ?.takeIf { it.isNotBlank() }
                ?.let { wrap(width, it).forEach { line -> appendLine(center(width, line)) } }
            report.businessUnitAddress
                ?.takeIf { it.isNotBlank() }
                ?.let { wrap(width, it).forEach { line -> appendLine(center(width, line)) } }
            report.enuCode
                ?.takeIf { it.isNotBlank() }
                ?.let { appendLine(center(width, "ENU: $it")) }
            appendLine(separator)
            appendLine("OD: ${dateFormat.format(Date(report.fromEpochMillis))}")
            appendLine("DO: ${dateFormat.format(Date(report.toEpochMillis))}")
            appendLine(separator)

            appendLine(BOLD + "PORESKE STOPE")
            // Each bucket prints its rate, its total, either an exempt line or base and tax lines,
            // and then a blank line. An empty list puts the separator right after the header.
            report.taxBuckets.forEach { bucket ->
                appendLine("Stopa ${formatVat(bucket.vatRate)}")
                appendLine(row(width, "Ukupno", money(bucket.totalAmount)))
                // A zero rate shows its base as the exempt turnover instead of base and tax.
                if (bucket.vatRate == 0.0) {
                    appendLine(row(width, "Oslob. promet", money(bucket.baseAmount)))
                } else {
                    appendLine(row(width, "Osnovica", money(bucket.baseAmount)))
                    appendLine(row(width, "Porez", money(bucket.vatAmount)))
                }
                appendLine()
            }
            appendLine(separator)

            appendLine(BOLD + "UKUPNO")
            appendLine(row(width, "Osnovica", money(report.totalBase)))
            appendLine(row(width, "Porez", money(report.totalTax)))
            appendLine(row(width, "Popust", money(report.totalDiscount)))
            appendLine(BOLD + row(width, "Promet", money(report.totalTurnover)))
            appendLine(separator)

            appendLine(BOLD + "RACUNI")
            appendLine(row(width, "Regularni", report.regularInvoices.count.toString()))
            appendLine(row(width, "Promet", money(report.regularInvoices.totalAmount)))
            appendLine(row(width, "Porez", money(report.regularInvoices.totalTax)))
            appendLine()
            appendLine(BOLD + "Korektivni")
            appendLine(row(width, "Broj", report.correctionInvoices.count.toString()))
            appendLine(row(width, "Promet", money(report.correctionInvoices.totalAmount)))
            appendLine(row(width, "Porez", money(report.correctionInvoices.totalTax)))
            appendLine()
            appendLine(BOLD + "Offline")
            appendLine(row(width, "Broj", report.offlineInvoices.count.toString()))
            appendLine(row(width, "Promet", money(report.offlineInvoices.totalAmount)))
            appendLine(row(width, "Porez", money(report.offlineInvoices.totalTax)))
            appendLine(separator)

            appendLine(BOLD + "PLACANJA")
            // mergePayments always returns all five labels, so every payment row prints, showing
            // 0,00 when no amount matched.
            appendLine(row(width, "Gotovina", money(paymentMap["Gotovina"] ?: 0.0)))
            appendLine(row(width, "Kartica", money(paymentMap["Kartica"] ?: 0.0)))
            appendLine(row(width, "Virman", money(paymentMap["Virman"] ?: 0.0)))
            appendLine(row(width, "Avans", money(paymentMap["Avans"] ?: 0.0)))
            appendLine(row(width, "Order", money(paymentMap["Order"] ?: 0.0)))
            appendLine(separator)

            appendLine(BOLD + "GOTOVINA")
            appendLine(row(width, "Depozit", money(report.cashMovement.initialDeposit)))
            appendLine(row(width, "Withdraw", money(report.cashMovement.withdrawals)))
            appendLine(row(width, "Got. promet", money(report.cashTurnover)))
            appendLine(row(width, "Bezgot.", money(report.nonCashTurnover)))
            appendLine(BOLD + row(width, "Ukupno", money(report.totalTurnover)))
            appendLine(separator)

            appendLine("Dokument: ${dateFormat.format(Date(report.generatedAtEpochMillis))}")
            report.operatorName?.takeIf { it.isNotBlank() }?.let { appendLine("Operater: $it") }
            // Two blank lines end the text.
            repeat(2) { appendLine() }
        }
    }

    /**
     * Codes are upper-cased before matching, so "cash" counts as CASH, and repeated codes add up.
     * TRANSFER and ACCOUNT both go into Virman. Any other code is dropped and appears in no
     * payment row.
     */
    private fun mergePayments(report: BasicReportData): Map<String, Double> {
        var cash = 0.0
        var card = 0.0
        var virman = 0.0
        var avans = 0.0
        var order = 0.0

        report.paymentMethods.forEach { method ->
            when (method.code.uppercase(Locale.getDefault())) {
                "CASH" -> cash += method.amount
                "CARD" -> card += method.amount
                "TRANSFER", "ACCOUNT" -> virman += method.amount
                "ADVANCE" -> avans += method.amount
                "ORDER" -> order += method.amount
            }
        }

        return mapOf(
            "Gotovina" to cash,
            "Kartica" to card,
            "Virman" to virman,
            "Avans" to avans,
            "Order" to order
        )
    }

    /**
     * The text is cut to the width and then left-padded by half of the remaining space, rounded
     * down, with no right padding. For example, width 32 and 11 characters gives (32 - 11) / 2 =
     * 10 spaces.
     */
    private fun center(width: Int, text: String): String {
        val clean = sanitize(text).take(width)
        val spaces = ((width - clean.length) / 2).coerceAtLeast(0)
        return " ".repeat(spaces) + clean
    }

    /**
     * The right text is never shortened, and the left text is cut so that at least one space
     * separates the two. For example, width 32 with "Osnovica" and "1.234,50" gives a gap of 32 -
     * 8 - 8 = 16. If the right text is 31 characters or longer, the line runs past the width.
     */
    private fun row(width: Int, left: String, right: String): String {
        val cleanLeft = sanitize(left)
        val cleanRight = sanitize(right)
        val availableLeft = (width - cleanRight.length - 1).coerceAtLeast(1)
        val leftPart = cleanLeft.take(availableLeft)
        val gap = (width - leftPart.length - cleanRight.length).coerceAtLeast(1)
        return leftPart + " ".repeat(gap) + cleanRight
    }

    /**
     * This is a greedy word wrap done after collapsing runs of whitespace. A word longer than the
     * width still goes on its own line uncut. Blank text returns an empty list, so nothing is
     * printed for it.
     */
    private fun wrap(width: Int, text: String): List<String> {
        val clean = sanitize(text).trim().replace(Regex("\\s+"), " ")
        if (clean.isBlank()) return emptyList()
        val lines = mutableListOf<String>()
        var current = ""
        clean.split(" ").forEach { word ->
            val candidate = if (current.isBlank()) word else "$current $word"
            if (candidate.length <= width) {
                current = candidate
            } else {
                if (current.isNotBlank()) lines.add(current)
                current = word
            }
        }
        if (current.isNotBlank()) lines.add(current)
        return lines
    }

    private fun money(value: Double): String {
        // The fixed separators override the locale's own, so 1234.5 always formats as "1.234,50".
        val symbols = DecimalFormatSymbols(Locale.getDefault()).apply {
            decimalSeparator = ','
            groupingSeparator = '.'
        }
        return DecimalFormat("#,##0.00", symbols).format(value)
    }

    private fun formatVat(vatRate: Double): String {
        // Whole rates print without decimals, so 20.0 becomes "20%", while 10.5 goes through money
        // and becomes "10,50%".
        return if (vatRate % 1.0 == 0.0) "${vatRate.toInt()}%" else "${money(vatRate)}%"
    }

    /**
     * Serbian Latin letters with diacritics become ASCII before any length is measured. Đ and đ
     * turn into two characters, so a sanitized string can be longer than the input.
     */
    private fun sanitize(value: String): String = value
        .replace("Č", "C").replace("Ć", "C")
        .replace("Ž", "Z").replace("Š", "S")
        .replace("Đ", "Dj")
        .replace("č", "c").replace("ć", "c")
        .replace("ž", "z").replace("š", "s")
        .replace("đ", "dj")
}
