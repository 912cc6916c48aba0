/*
 * Builds a fiscal report summary for a time window by combining invoices, stored payment and
 * cash-movement aggregates, and the company and business unit profiles. buildBasicReport loads
 * data from three DAOs and splits the invoices into fiscalized, cancelled, failed and order
 * groups. It decodes each invoice's JSON items through parseItems to fill VAT buckets and the
 * discount total, and sums each group through calculateInvoiceTotals. Money figures placed in the
 * result pass through money() for two-decimal rounding. No state is kept between calls; the Json
 * configuration is the only shared member.
 */
package com.bit.bitfiskal.data.repository

import com.bit.bitfiskal.data.local.CashMovementSummaryRow
import com.bit.bitfiskal.data.local.InvoiceDao
import com.bit.bitfiskal.data.local.InvoiceEntity
import com.bit.bitfiskal.data.local.ProvisionedBusinessUnitDao
import com.bit.bitfiskal.data.local.ReportDao
import com.bit.bitfiskal.domain.model.BasicReportData
import com.bit.bitfiskal.domain.model.BasicReportFilter
import com.bit.bitfiskal.domain.model.CashMovementReport
import com.bit.bitfiskal.domain.model.InvoiceCountReport
import com.bit.bitfiskal.domain.model.InvoiceItem
import com.bit.bitfiskal.domain.model.InvoiceStatus
import com.bit.bitfiskal.domain.model.PaymentMethodReport
import com.bit.bitfiskal.domain.model.ReportType
import com.bit.bitfiskal.domain.model.TaxBucketReport

import java.util.Locale
import kotlin.math.round

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class ReportRepository(
    private val invoiceDao: InvoiceDao,
    private val reportDao: ReportDao,
    private val businessUnitDao: ProvisionedBusinessUnitDao
) {

    /**
     * Unknown keys in stored item JSON are skipped instead of failing the decode, so extra fields
     * do not make an invoice's items parse to an empty list.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * The DAO queries run one after another inside this suspend call. The report type only changes
     * the title, and a missing company or business unit yields empty strings or null rather than
     * an error.
     */
    suspend fun buildBasicReport(filter: BasicReportFilter): BasicReportData {
        val company = reportDao.getStoredCompanyProfile()
        val businessUnit = businessUnitDao.getPrimaryActiveBusinessUnit()

        val invoices = invoiceDao.getInvoicesForReport(
            fromMillis = filter.fromEpochMillis,
            toMillis = filter.toEpochMillis
        )

        // The four groups can overlap, so one invoice may be counted in several of them; for
        // example, a cancelled fiscalized ORDER invoice appears in three.
        val fiscalizedInvoices = invoices.filter { it.status.countsAsFiscalized }
        // A null or non-positive cancellation timestamp means the invoice is not treated as
        // cancelled.
        val cancelledInvoices = invoices.filter { (it.cancelledAtEpochMillis ?: 0L) > 0L }
        val failedInvoices = invoices.filter { it.status == InvoiceStatus.FISCAL_FAILED }
        val orderInvoices = invoices.filter { it.paymentMethod.equals("ORDER", ignoreCase = true) }

        // The four rates are seeded at zero so they appear in the report even with no sales; an
        // item with any other rate adds a new key.
        val vatBuckets = linkedMapOf(
            21.0 to 0.0,
            15.0 to 0.0,
            7.0 to 0.0,
            0.0 to 0.0
        )

        var invoiceDiscountTotal = 0.0

        // Only fiscalized invoices feed the VAT buckets and the discount total, and item totals
        // are treated as VAT-inclusive gross amounts.
        fiscalizedInvoices.forEach { invoice ->
            parseItems(invoice.itemsJson).forEach { item ->
                vatBuckets[item.vatRate] = (vatBuckets[item.vatRate] ?: 0.0) + item.total
                invoiceDiscountTotal += item.discountAmount
            }
        }

        // Sorting in descending order puts the highest rate first, so the rows come out as 21, 15,
        // 7, 0.
        val taxRows = vatBuckets
            .toSortedMap(compareByDescending { it })
            .map { (vatRate, totalAmount) ->
                val baseAmount = if (vatRate == 0.0) {
                    totalAmount
                } else {
                    // Extracts the base from a gross amount: 121.00 at 21% gives 121 / 1.21 =
                    // 100.00 base and 21.00 VAT. VAT is computed from the unrounded base, and each
                    // figure is rounded separately.
                    totalAmount / (1.0 + vatRate / 100.0)
                }

                TaxBucketReport(
                    vatRate = vatRate,
                    baseAmount = baseAmount.money(),
                    vatAmount = (totalAmount - baseAmount).money(),
                    totalAmount = totalAmount.money()
                )
            }

        // These totals add rows that are already rounded, so they match the displayed rows rather
        // than the raw sums.
        val taxBaseTotal = taxRows.sumOf { it.baseAmount }.money()
        val taxVatTotal = taxRows.sumOf { it.vatAmount }.money()
        val taxTotalAmount = taxRows.sumOf { it.totalAmount }.money()

        val paymentRows = reportDao
            .getPaymentMethodTotals(filter.fromEpochMillis, filter.toEpochMillis)
            .map { row ->
                PaymentMethodReport(
                    code = row.paymentMethod,
                    amount = row.totalRevenue.money()
                )
            }

        // A null aggregate row becomes a row with all fields null, and each of those fields later
        // reads as zero.
        val cashMovementSummary = reportDao.getCashMovementTotals(
            filter.fromEpochMillis,
            filter.toEpochMillis
        ) ?: CashMovementSummaryRow(null, null, null)

        // The operator name stays null when the query returns no row for the period.
        val lastOperatorRow = reportDao.getLastOperatorNameInPeriod(
            fromMillis = filter.fromEpochMillis,
            toMillis = filter.toEpochMillis
        )
        val lastOperatorName = lastOperatorRow?.operatorName

        val fiscalizedTotals = calculateInvoiceTotals(fiscalizedInvoices)
        val cancelledTotals = calculateInvoiceTotals(cancelledInvoices)
        val failedTotals = calculateInvoiceTotals(failedInvoices)
        val orderTotals = calculateInvoiceTotals(orderInvoices)

        // An initial deposit above zero becomes the opening balance; otherwise deposits stand in.
        // With initialDeposit 0 and deposits 50.0, both the opening balance and deposits show
        // 50.00.
        val openingCashBalance =
            if ((cashMovementSummary.initialDeposit ?: 0.0) > 0.0) {
                cashMovementSummary.initialDeposit ?: 0.0
            } else {
                cashMovementSummary.deposits ?: 0.0
            }

        val reportTitle = when (filter.reportType) {
            ReportType.PRESJEK -> "PRESJEK STANJA"
            ReportType.DNEVNI -> "DNEVNI IZVJEŠTAJ"
            ReportType.PERIODICNI -> "PERIODIČNI IZVJEŠTAJ"
        }

        // Codes are upper-cased with Locale.ROOT before matching, so the device locale cannot
        // change the comparison. A code in both sets counts toward both cash and non-cash
        // turnover.
        val cashPaymentSuffixes = setOf(
            "CASH",
            "CARD",
            "ORDER"
        )

        val transferPaymentSuffixes = setOf(
            "TRANSFER",
            "ACCOUNT",
            "ADVANCE",
            "ORDER"
        )

        return BasicReportData(
            reportTitle = reportTitle,
            companyName = company?.name.orEmpty(),
            companyAddress = buildString {
                append(company?.address.orEmpty())

                // The municipality is appended after a comma only when it is non-blank, so a blank
                // value leaves no trailing separator.
                company?.municipality
                    ?.takeIf { it.isNotBlank() }
                    ?.let {
                        append(", ")
                        append(it)
                    }
            },
            companyPib = company?.pib.orEmpty(),
            businessUnitName = businessUnit?.unitName,
            businessUnitAddress = buildString {
                // The trailing ifBlank turns a missing address and city into null instead of an
                // empty string.
                append(businessUnit?.address.orEmpty())

                businessUnit?.city
                    ?.takeIf { it.isNotBlank() }
                    ?.let {
                        append(", ")
                        append(it)
                    }
            }.ifBlank { null },
            enuCode = filter.enuCode,
            fromEpochMillis = filter.fromEpochMillis,
            toEpochMillis = filter.toEpochMillis,

            taxBuckets = taxRows,
            totalBase = taxBaseTotal,
            totalTax = taxVatTotal,
            totalTurnover = taxTotalAmount,
            exemptTurnover = taxRows.filter { it.vatRate == 0.0 }.sumOf { it.baseAmount }.money(),
            totalDiscount = invoiceDiscountTotal.money(),

            regularInvoices = InvoiceCountReport(
                count = fiscalizedInvoices.size,
                totalAmount = fiscalizedTotals.totalAmount.money(),
                totalTax = fiscalizedTotals.totalTax.money()
            ),
            correctionInvoices = InvoiceCountReport(
                count = cancelledInvoices.size,
                totalAmount = cancelledTotals.totalAmount.money(),
                totalTax = cancelledTotals.totalTax.money()
            ),
            offlineInvoices = InvoiceCountReport(
                count = failedInvoices.size,
                totalAmount = failedTotals.totalAmount.money(),
                totalTax = failedTotals.totalTax.money()
            ),
            orderInvoices = InvoiceCountReport(
                count = orderInvoices.size,
                totalAmount = orderTotals.totalAmount.money(),
                totalTax = orderTotals.totalTax.money()
            ),

            paymentMethods = paymentRows,

            cashMovement = CashMovementReport(
                initialDeposit = openingCashBalance.money(),
                deposits = (cashMovementSummary.deposits ?: 0.0).money(),
                withdrawals = (cashMovementSummary.withdrawals ?: 0.0).money()
            ),
            cashTurnover = paymentRows
                .filter { it.code.uppercase(Locale.ROOT) in cashPaymentSuffixes }
                .sumOf { it.amount }
                .money(),
            nonCashTurnover = paymentRows
                .filter { it.code.uppercase(Locale.ROOT) in transferPaymentSuffixes }
                .sumOf { it.amount }
                .money(),

            generatedAtEpochMillis = System.currentTimeMillis(),
            operatorName = lastOperatorName
        )
    }

    /**
     * Sums item totals and item VAT amounts exactly as stored in the items, without rounding. An
     * invoice whose JSON fails to parse contributes zero to both sums.
     */
    private fun calculateInvoiceTotals(invoices: List<InvoiceEntity>): Totals {
        var totalAmount = 0.0
        var totalTax = 0.0

        invoices.forEach { invoice ->
            val items = parseItems(invoice.itemsJson)
            totalAmount += items.sumOf { it.total }
            totalTax += items.sumOf { it.vatAmount }
        }

        return Totals(
            totalAmount = totalAmount,
            totalTax = totalTax
        )
    }

    private fun parseItems(itemsJson: String): List<InvoiceItem> {
        // Any decode error, including malformed JSON, yields an empty list rather than an
        // exception, so one bad invoice does not abort the report.
        return runCatching {
            json.decodeFromString(
                ListSerializer(InvoiceItem.serializer()),
                itemsJson
            )
        }.getOrDefault(emptyList())
    }

    // Rounds to two decimal places.
    private fun Double.money(): Double {
        // kotlin.math.round sends ties to the even integer, so 0.125 becomes 12.5, which rounds to
        // 12 and gives 0.12.
        return round(this * 100.0) / 100.0
    }

    /**
     * Holds unrounded sums; the callers apply money() when building the report.
     */
    private data class Totals(
        val totalAmount: Double,
        val totalTax: Double
    )
}
