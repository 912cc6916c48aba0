/*
 * Turns raw numbers and epoch timestamps into display text, always using comma decimals and dot
 * grouping while other symbols follow the default locale.
 */
package com.bit.bitfiskal.ui.invoice.preview

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object InvoiceLayoutFormatting {
    /**
     * Always shows two decimals, so 1234.5 becomes "1.234,50".
     */
    private val moneyFormat: DecimalFormat = DecimalFormat(
        "#,##0.00",
        DecimalFormatSymbols(Locale.getDefault()).apply {
            decimalSeparator = ','
            groupingSeparator = '.'
        }
    )

    /**
     * Drops trailing zero decimals, so 2.0 becomes "2" and 2.5 becomes "2,5".
     */
    private val qtyFormat: DecimalFormat = DecimalFormat(
        "#,##0.##",
        DecimalFormatSymbols(Locale.getDefault()).apply {
            decimalSeparator = ','
            groupingSeparator = '.'
        }
    )

    private val percentFormat: DecimalFormat = DecimalFormat(
        "#,##0.##",
        DecimalFormatSymbols(Locale.getDefault()).apply {
            decimalSeparator = ','
            groupingSeparator = '.'
        }
    )

    fun money(value: Double): String = moneyFormat.format(value)

    fun qty(value: Double): String = qtyFormat.format(value)

    fun percent(value: Double): String = percentFormat.format(value)

    /**
     * Day and month have no leading zeros, and the year is followed by a dot.
     */
    private val dateTimeFormatter = DateTimeFormatter.ofPattern("d.M.yyyy. HH:mm:ss", Locale.getDefault())

    fun dateTime(epochMillis: Long?): String? {
        val millis = epochMillis ?: return null
        // Zero and negative values count as unset, so they give null like a null input.
        if (millis <= 0L) return null
        return Instant.ofEpochMilli(millis)
            .atZone(ZoneId.systemDefault())
            .format(dateTimeFormatter)
    }
}
