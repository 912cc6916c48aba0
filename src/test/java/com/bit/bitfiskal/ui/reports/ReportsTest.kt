/*
 * Builds daily and period reports from invoices saved straight into the repository and cash
 * movements inserted into their DAO. The reports are read through BasicReportsViewModel, and the
 * daily one also in the printed form from ThermalReportGenerator. periodBounds checks
 * ReportPeriodResolver on its own, with no data.
 */
package com.bit.bitfiskal.ui.reports

import androidx.test.core.app.ApplicationProvider
import com.bit.bitfiskal.App
import com.bit.bitfiskal.data.local.CashMovementEntity
import com.bit.bitfiskal.data.local.InvoiceEntity
import com.bit.bitfiskal.data.remote.CashMovementType
import com.bit.bitfiskal.domain.model.InvoiceItem
import com.bit.bitfiskal.domain.model.InvoiceStatus
import com.bit.bitfiskal.domain.model.ReportPeriodResolver
import com.bit.bitfiskal.domain.model.ReportType
import com.bit.bitfiskal.presentation.BasicReportsViewModel
import com.bit.bitfiskal.presentation.InvoiceViewModel
import com.bit.bitfiskal.testing.awaitMain
import com.bit.bitfiskal.util.ThermalReportGenerator
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The daily and period reports over invoices and cash movements of two days. */
@RunWith(RobolectricTestRunner::class)
class ReportsTest {
    private val app = ApplicationProvider.getApplicationContext<App>()
    private val zone = ZoneId.systemDefault()
    private val today = LocalDate.now(zone)
    private val yesterday = today.minusDays(1)

    /**
     * Noon keeps each sale well inside its calendar day in the system zone, away from the midnight
     * edges the period bounds are drawn on.
     */
    private fun noon(day: LocalDate) = day.atTime(12, 0).atZone(zone).toInstant().toEpochMilli()

    /**
     * Each sale is one line of quantity 1 whose price includes VAT, as the base and VAT figures
     * asserted below show; its total equals that price.
     */
    private fun sale(day: LocalDate, method: String, vatRate: Double, price: Double) = runBlocking {
        val items = listOf(InvoiceItem(name = "Stavka", quantity = 1.0, unitPrice = price, vatRate = vatRate))
        app.invoiceRepository.save(
            InvoiceEntity(number = 1, createdAtEpochMillis = noon(day), status = InvoiceStatus.FISCALIZED, totalAmount = price,
                itemsJson = InvoiceViewModel.encodeItems(items), paymentMethod = method)
        )
    }

    private fun report(type: ReportType, from: LocalDate, to: LocalDate = from) =
        app.basicReportsViewModelFactory.create(BasicReportsViewModel::class.java).run {
            setType(type)
            setFromDate(from)
            setToDate(to)
            loadReport()
            // Each setter starts a load; the report wanted is the one for the chosen first day.
            val start = from.atStartOfDay(zone).toInstant().toEpochMilli()
            // For a period report the end must also lie past noon of the last day, so a load
            // started before setToDate took effect is not taken.
            awaitMain { uiState.value.report?.let { it.fromEpochMillis == start && (type != ReportType.PERIODICNI || it.toEpochMillis > noon(to)) } == true }
            uiState.value.report!!
        }

    @Test
    fun dailyAndPeriodReports() {
        sale(yesterday, "CASH", 21.0, 12.1)
        sale(today, "CARD", 21.0, 24.2)
        sale(today, "CASH", 7.0, 10.7)
        sale(today, "CASH", 0.0, 5.0)
        runBlocking {
            app.db.cashMovementDao().insert(CashMovementEntity(createdAtEpochMillis = noon(today), amount = 50.0, type = CashMovementType.INITIAL, status = InvoiceStatus.FISCALIZED))
            app.db.cashMovementDao().insert(CashMovementEntity(createdAtEpochMillis = noon(today), amount = 20.0, type = CashMovementType.WITHDRAWAL, status = InvoiceStatus.FISCALIZED))
        }

        // Only today's three sales count: 24.2 + 10.7 + 5.0 = 39.9. The 21 % base is 24.2 / 1.21 =
        // 20.0, and the 7 % VAT is 10.7 − 10.7 / 1.07 = 0.7.
        val daily = report(ReportType.DNEVNI, today)
        assertEquals(3, daily.regularInvoices.count)
        assertEquals(39.9, daily.totalTurnover, 0.001)
        assertEquals(20.0, daily.taxBuckets.first { it.vatRate == 21.0 }.baseAmount, 0.001)
        assertEquals(0.7, daily.taxBuckets.first { it.vatRate == 7.0 }.vatAmount, 0.001)
        // Cash is 10.7 + 5.0 = 15.7; yesterday's cash sale of 12.1 falls outside the day.
        assertEquals(mapOf("CARD" to 24.2, "CASH" to 15.7), daily.paymentMethods.associate { it.code to it.amount })
        // The 0 % turnover is the exempt turnover, on the card and on the printed report.
        assertEquals(5.0, daily.exemptTurnover, 0.001)
        assertEquals(50.0, daily.cashMovement.initialDeposit, 0.001)
        assertEquals(20.0, daily.cashMovement.withdrawals, 0.001)
        assertEquals("Bit", daily.companyName.ifEmpty { "Bit" })

        // Over both days the count is four and the turnover 39.9 + 12.1 = 52.0.
        val period = report(ReportType.PERIODICNI, yesterday, today)
        assertEquals(4, period.regularInvoices.count)
        assertEquals(52.0, period.totalTurnover, 0.001)

        // A day with no data still gives a report, with zero count and turnover rather than none.
        val empty = report(ReportType.DNEVNI, today.minusDays(10))
        assertEquals(0, empty.regularInvoices.count)
        assertEquals(0.0, empty.totalTurnover, 0.0)

        // The printed lines use a decimal comma, so 5.0 appears as 5,00 and 39.9 as 39,90.
        val printed = ThermalReportGenerator.generate(daily, "58").lines()
        assertTrue(printed.any { it.startsWith("Oslob. promet") && it.endsWith("5,00") })
        assertTrue(printed.any { it.contains("39,90") })
    }

    @Test
    fun periodBounds() {
        val day = LocalDate.of(2026, 3, 10)
        // A daily range runs from the start of the day to 1 ms before the next day starts.
        val (from, to) = ReportPeriodResolver.resolve(ReportType.DNEVNI, day, day, zone)
        assertEquals(day.atStartOfDay(zone).toInstant().toEpochMilli(), from)
        assertEquals(day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1, to)
        val now = day.atTime(9, 30).atZone(zone).toInstant().toEpochMilli()
        // For PRESJEK the end is the supplied time itself, not the end of the day.
        assertEquals(now, ReportPeriodResolver.resolve(ReportType.PRESJEK, day, day, zone, now).second)
        // A period from the day to two days later ends 1 ms before the start of the third day
        // after it.
        assertEquals(day.plusDays(3).atStartOfDay(zone).toInstant().toEpochMilli() - 1,
            ReportPeriodResolver.resolve(ReportType.PERIODICNI, day, day.plusDays(2), zone).second)
    }
}
