/*
 * Follows a fiscalized sale through everything that can happen to it afterwards. A shared helper
 * provisions the app, sells two units of one item through InvoiceViewModel, and waits for
 * fiscalization. One test then cancels the sale in full and checks the corrective invoice, the day
 * report and the shift. Another checks the two thermal receipt widths and prints from the invoice
 * details with an iMin manufacturer set. The last checks InvoiceListViewModel.matches on a fixed
 * invoice, without any UI.
 */
package com.bit.bitfiskal.ui.invoice

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.bit.bitfiskal.App
import com.bit.bitfiskal.MainActivity
import com.bit.bitfiskal.data.local.InvoiceEntity
import com.bit.bitfiskal.data.local.ItemEntity
import com.bit.bitfiskal.domain.model.BasicReportFilter
import com.bit.bitfiskal.domain.model.InvoiceStatus
import com.bit.bitfiskal.domain.model.ReportType
import com.bit.bitfiskal.presentation.InvoiceListViewModel
import com.bit.bitfiskal.presentation.InvoiceViewModel
import com.bit.bitfiskal.presentation.ShiftViewModel
import com.bit.bitfiskal.presentation.endOfDayMillis
import com.bit.bitfiskal.presentation.startOfDayMillis
import com.bit.bitfiskal.stubs.StubServers
import com.bit.bitfiskal.testing.Provisioned
import com.bit.bitfiskal.testing.awaitMain
import com.bit.bitfiskal.testing.openFromMenu
import com.bit.bitfiskal.testing.waitForText
import com.bit.bitfiskal.util.Thermal58InvoiceGenerator
import com.bit.bitfiskal.util.Thermal80InvoiceGenerator
import com.imin.printer.PrinterHelper
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast

/** After a sale: the list and its filters, the full storno, the receipt printed from its details on the iMin printer. */
@RunWith(RobolectricTestRunner::class)
class InvoiceAfterSaleTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<App>()

    /**
     * StubServers is initialised and the tax service marked available before any test, so the sale
     * in fiscalizedSale can reach FISCALIZED.
     */
    init {
        StubServers.backend
        StubServers.taxService.available = true
    }

    private fun invoices() = runBlocking { app.invoiceRepository.invoices.first() }

    /**
     * The item costs 2.0, so "K1*2" makes a sale of 4.0. The helper waits for the master items
     * first, because addByBarcode looks codes up in that loaded list.
     */
    private fun fiscalizedSale(): InvoiceEntity {
        Provisioned.setUp(app)
        runBlocking {
            app.db.itemDao().insert(ItemEntity(code = "K1", sku = null, name = "Kafa", groupId = null, groupName = null, unit = "kom", itemType = "GOODS", unitPrice = 2.0, vatRate = 21.0, taxCategoryCode = "VAT_21"))
        }
        val vm = app.invoiceViewModelFactory.create(InvoiceViewModel::class.java)
        awaitMain { vm.masterItems.value.isNotEmpty() }
        vm.addByBarcode("K1*2")
        vm.saveInvoiceAndFiscalize("kasa") {}
        awaitMain { invoices().any { it.status == InvoiceStatus.FISCALIZED } }
        // single() also checks that saving and fiscalizing produced exactly one invoice.
        return invoices().single()
    }

    @Test
    fun fullStornoMakesAFiscalizedCorrectiveInvoice() {
        // The shift is opened before provisioning with 50 opening cash, so the shift summary at
        // the end has a shift to count the sale and its storno in.
        runBlocking { app.shiftRepository.openShift("ana", "Ana Anić", 50.0) }
        val original = fiscalizedSale()
        val vm = app.invoiceViewModelFactory.create(InvoiceViewModel::class.java)
        vm.createFullStornoCorrectiveInvoice(original, "Povrat robe")
        // The wait covers both the view model finishing its fiscalization and the original invoice
        // being marked CORRECTED.
        awaitMain { !vm.isFiscalizing.value && invoices().any { it.id == original.id && it.status == InvoiceStatus.CORRECTED } }

        val corrective = invoices().single { it.invoiceType == "CORRECTIVE" }
        // A full storno negates the sale: the total of 4.0 becomes −4.0 and the quantity of 2
        // becomes −2, linked to the original by its id and IKOF.
        assertEquals(-4.0, corrective.totalAmount, 0.001)
        assertEquals(original.id, corrective.parentInvoiceId)
        assertEquals(original.ikof, corrective.parentInvoiceIkof)
        assertEquals(-2.0, InvoiceViewModel.decodeItems(corrective.itemsJson).single().quantity, 0.0)
        val updated = runBlocking { app.invoiceRepository.getById(original.id)!! }
        assertEquals(InvoiceStatus.CORRECTED, updated.status)
        assertEquals(corrective.id, updated.correctedByInvoiceId)

        // A corrected invoice cannot be reversed again.
        vm.createFullStornoCorrectiveInvoice(updated, null)
        // The check rejects the invoice synchronously, since the message is read right after the
        // call without waiting.
        assertEquals("Storno je moguć samo za fiskalizovan račun.", vm.errorUiMessage.value)

        // The sale and its storno cancel out in the day's report and in the shift; the stornoed
        // invoice counts as corrected.
        val now = System.currentTimeMillis()
        // The report covers today from start to end of day, because both invoices were created at
        // the current time.
        val report = runBlocking {
            app.reportRepository.buildBasicReport(BasicReportFilter(ReportType.DNEVNI, null, startOfDayMillis(now), endOfDayMillis(now)))
        }
        // Turnover and the 21% bucket are 4.0 + (−4.0) = 0, while the corrective invoice is still
        // counted once among corrections.
        assertEquals(0.0, report.totalTurnover, 0.001)
        assertEquals(0.0, report.taxBuckets.first { it.vatRate == 21.0 }.totalAmount, 0.001)
        assertEquals(1, report.correctionInvoices.count)
        val shift = app.shiftViewModelFactory.create(ShiftViewModel::class.java)
        // Both the sale and its storno fall in the open shift, so the count is 2 while the
        // expected cash nets to 0.
        awaitMain { shift.uiState.value.summary.invoiceCount == 2 }
        assertEquals(0.0, shift.uiState.value.summary.expectedCash, 0.001)
    }

    @Test
    fun receiptPrintsOnTheIminPrinter() {
        val invoice = fiscalizedSale()
        val text = Thermal58InvoiceGenerator.generate(invoice, "Bit d.o.o.", "Njegoševa 1", Provisioned.PIB, null, "Centrala", "-", Provisioned.TCR, Provisioned.UNIT)
        // Receipt lines must fit 32 characters at 58 mm and 48 at 80 mm; the [[B]] bold markers
        // are removed before measuring because they are not printed.
        assertTrue(text.lines().all { it.replace("[[B]]", "").length <= 32 })
        assertTrue(Thermal80InvoiceGenerator.generate(invoice, "Bit d.o.o.", "-", Provisioned.PIB, null, "Centrala", "-", Provisioned.TCR, Provisioned.UNIT)
            .lines().all { it.replace("[[B]]", "").length <= 48 })

        // On an iMin device, Štampaj on the invoice's details prints it and says so on the main thread.
        ShadowBuild.setManufacturer("iMin")
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.openFromMenu("Račun", "Pregled računa")
        rule.waitForText("Račun br. ${invoice.number}")
        rule.onNodeWithText("Račun br. ${invoice.number}").performClick()
        // The details screen is scrollable and the print button can sit below the fold, so the
        // test waits for a scroll container, scrolls to the button, and waits until it is enabled.
        rule.waitUntil(10_000) { rule.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Štampaj"))
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Štampaj") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Štampaj").performClick()
        // The toast is posted from the print callback, so the main looper is run until it has been
        // shown.
        awaitMain { ShadowToast.showedToast("Račun je poslat na štampač.") }
        assertTrue(PrinterHelper.getInstance().printedText.contains("Kafa"))
        // coerceAtMost(1) makes one or more printed bitmaps pass, so at least one bitmap has to
        // reach the printer.
        assertEquals(1, PrinterHelper.getInstance().printedBitmaps.size.coerceAtMost(1))
        scenario.close()
    }

    @Test
    fun listFilters() {
        val day = 1_700_000_000_000L
        val invoice = InvoiceEntity(number = 12, createdAtEpochMillis = day, status = InvoiceStatus.FISCALIZED, totalAmount = 5.0,
            itemsJson = "[]", paymentMethod = "CARD", customerName = "Kupac d.o.o.", customerPib = "03456789")
        // The base filter spans the start to the end of the invoice's own day, so it matches with
        // no other criteria set.
        val base = InvoiceListViewModel.InvoiceFilters(startOfDayMillis(day), endOfDayMillis(day))
        assertTrue(InvoiceListViewModel.matches(invoice, base))
        // Every criterion set at once must still match: "kupac" matches the customer name ignoring
        // case, along with the number, the CARD method and the FISCALIZED status.
        assertTrue(InvoiceListViewModel.matches(invoice, base.copy(customer = "kupac", invoiceNumber = "12", paymentMethods = setOf("CARD"), status = InvoiceStatus.FISCALIZED)))
        // A range that starts one millisecond after the invoice's day ends excludes it, so the
        // lower bound is compared against the creation time.
        assertFalse(InvoiceListViewModel.matches(invoice, base.copy(fromMillis = endOfDayMillis(day) + 1, toMillis = endOfDayMillis(day) + 86_400_000)))
        assertFalse(InvoiceListViewModel.matches(invoice, base.copy(paymentMethods = setOf("CASH"))))
        assertFalse(InvoiceListViewModel.matches(invoice, base.copy(status = InvoiceStatus.PENDING_FISCAL)))
        assertFalse(InvoiceListViewModel.matches(invoice, base.copy(customer = "drugi")))
    }
}
