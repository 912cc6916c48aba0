/*
 * Drives whole sales through the app. Each test fills the database with a small catalogue and an
 * open shift. It then either taps through MainActivity under Compose test rules or calls
 * InvoiceViewModel directly. Results are read back from the invoice repository, the fiscal queue
 * DAO and the accepted list of StubServers.taxService. That service's available flag decides
 * whether a save is fiscalized at once or left in the queue. FiscalQueueWorker is run by hand
 * through doWork, so the queued path is checked without any scheduling.
 */
package com.bit.bitfiskal.ui.invoice

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.bit.bitfiskal.App
import com.bit.bitfiskal.MainActivity
import com.bit.bitfiskal.data.local.CustomerEntity
import com.bit.bitfiskal.data.local.InvoiceEntity
import com.bit.bitfiskal.data.local.ItemEntity
import com.bit.bitfiskal.data.local.ItemGroupEntity
import com.bit.bitfiskal.data.local.PosGridButtonEntity
import com.bit.bitfiskal.domain.model.InvoiceStatus
import com.bit.bitfiskal.presentation.InvoiceViewModel
import com.bit.bitfiskal.stubs.StubServers
import com.bit.bitfiskal.sync.FiscalQueueWorker
import com.bit.bitfiskal.testing.Provisioned
import com.bit.bitfiskal.testing.awaitMain
import com.bit.bitfiskal.testing.waitForText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The sale: with a shift open, two items (one by a grid button, one by barcode with a quantity),
 * a line discount and one on the whole invoice, a customer and card payment, saved and fiscalized
 * with the tax service stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h900dp")
class SaleTest {
    /**
     * An empty rule, because each test launches MainActivity itself through ActivityScenario and
     * closes it at the end.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<App>()
    /**
     * Runs on every construction of the test class, so each test starts with the tax service
     * reachable; queuedSale turns it off and back on.
     */
    private val tax = StubServers.taxService.apply { available = true }

    init {
        StubServers.backend
    }

    /**
     * Kafa gets a grid button in a visible group so it can be tapped on the POS panel. Sok has no
     * button and is reached only by its code. The shift is opened last, with 50.0, so that the
     * sale is made with a shift open.
     */
    private fun catalogue() = runBlocking {
        val db = app.db
        val coffee = db.itemDao().insert(ItemEntity(code = "K1", sku = null, name = "Kafa", groupId = null, groupName = null, unit = "kom", itemType = "GOODS", unitPrice = 1.5, vatRate = 21.0, taxCategoryCode = "VAT_21"))
        db.itemDao().insert(ItemEntity(code = "S1", sku = "SOK-1", name = "Sok", groupId = null, groupName = null, unit = "kom", itemType = "GOODS", unitPrice = 2.0, vatRate = 21.0, taxCategoryCode = "VAT_21"))
        val group = db.itemGroupDao().insert(ItemGroupEntity(name = "Piće", isVisible = true, orderIndex = 0, updatedAtEpochMillis = 0))
        db.posGridButtonDao().insertAll(listOf(PosGridButtonEntity(group, coffee, 0)))
        db.customerDao().insert(CustomerEntity(name = "Kupac d.o.o.", pib = "03456789", address = null, city = null, country = "MNE", email = null, phone = null, updatedAtEpochMillis = 0))
        app.shiftRepository.openShift("ana", "Ana Anić", 50.0)
    }

    private fun waitFor(text: String) =
        rule.waitForText(text, substring = true)

    /**
     * Takes only the first value of the invoices flow, a snapshot, so callers poll it again inside
     * awaitMain rather than waiting on it.
     */
    private fun invoices(): List<InvoiceEntity> = runBlocking { app.invoiceRepository.invoices.first() }

    /** Signed in with a shift open, from the main menu to a new invoice, the operator by PIN. */
    private fun openNewInvoice(): ActivityScenario<MainActivity> {
        Provisioned.setUp(app)
        // Logged out so that opening a new invoice asks for the PIN typed below, which the test
        // expects to be accepted.
        app.logoutOperator()
        catalogue()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor("Novi račun")
        rule.onNodeWithText("Novi račun").performClick()
        rule.onNode(hasText("PIN") and hasSetTextAction()).performTextInput("1234")
        rule.onNodeWithText("Prijavi se").performClick()
        return scenario
    }

    @Test
    fun saleIsFiscalizedWithTheTaxService() {
        val scenario = openNewInvoice()
        waitFor("Barkod")
        waitFor("Kafa")

        // Adds one Kafa at 1.50. The entry "S1*3" then adds three Sok by the code S1, so the lines
        // total 1.50 + 3 × 2.00 = 6.00.
        rule.onNodeWithText("Kafa").performClick()
        rule.onNode(hasText("Barkod") and hasSetTextAction()).performTextInput("S1*3")
        rule.onNodeWithText("OK").performClick()
        waitFor("6.00")
        // The first of the line discount buttons belongs to Kafa, the line added first; a discount
        // amount of 0.15 leaves that line at 1.35.
        rule.onAllNodesWithText("Popust 0.00%")[0].performClick()
        rule.onNode(hasText("Iznos popusta") and hasSetTextAction()).performTextInput("0.15")
        rule.onNodeWithText("Primijeni").performClick()
        // With the line discount in place, the invoice discount dialog shows 1.35 + 6.00 = 7.35.
        // Taking 1.47 off, which is 20 % of 7.35, leaves the total of 5.88 asserted below.
        rule.onNodeWithText("Popust").performClick()
        waitFor("Osnovica: 7.35")
        rule.onNode(hasText("Iznos popusta") and hasSetTextAction()).performTextInput("1.47")
        rule.onNodeWithText("Primijeni").performClick()
        rule.onNodeWithText("Bez kupca").performClick()
        rule.onNodeWithText("Kupac d.o.o.").performClick()
        rule.onNodeWithText("Kartica").performClick()
        rule.onNodeWithText("Sačuvaj i fiskalizuj").performClick()

        // On a timeout the stored invoices and the semantics tree are printed before the failure
        // is rethrown, so a run shows where the flow stopped.
        runCatching { awaitMain { invoices().any { it.status == InvoiceStatus.FISCALIZED } } }
            .onFailure { println(invoices()); println(rule.onRoot().printToString()); throw it }
        val invoice = invoices().single()
        assertEquals("CARD", invoice.paymentMethod)
        assertEquals("Kupac d.o.o.", invoice.customerName)
        assertEquals(5.88, invoice.totalAmount, 0.001)
        assertTrue(invoice.number > 0)
        assertTrue(invoice.ikof!!.isNotBlank())
        assertEquals(tax.accepted.last().second, invoice.jikr)
        val items = InvoiceViewModel.decodeItems(invoice.itemsJson)
        assertEquals(listOf("Kafa" to 1.0, "Sok" to 3.0), items.map { it.name to it.quantity })
        // The invoice discount is folded into each line as a percent. Kafa's 10 % line discount
        // (0.15 of 1.50) combined with 20 % gives 1 − 0.9 × 0.8 = 28 %, Sok carries just the 20 %,
        // and 1.08 + 4.80 = 5.88.
        assertEquals(28.0, items[0].discountPercent, 1e-9)
        assertEquals(20.0, items[1].discountPercent, 1e-9)
        // After the save the sales screen opened from the menu goes on to the invoice list.
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Filteri").fetchSemanticsNodes().isNotEmpty() }
        scenario.close()
    }

    /**
     * The phone-sized qualifier replaces the class one. At this size the items are reached through
     * "Brzi unos", and a tapped Kafa shows as a total of 1.50.
     */
    @Test
    @Config(qualifiers = "w400dp-h800dp")
    fun onAPhoneThePosPanelOpensInTheBottomSheet() {
        val scenario = openNewInvoice()
        waitFor("Brzi unos")
        rule.onNodeWithText("Brzi unos").performClick()
        waitFor("Kafa")
        rule.onNodeWithText("Kafa").performClick()
        waitFor("Ukupno: 1.50")
        scenario.close()
    }

    /** A sale saved while the tax service is down, left in the fiscal queue; the service is back after it. */
    private fun queuedSale(): InvoiceEntity {
        // Works on the view model with no screen. With the tax service off, the save must end with
        // a fiscal queue row for the invoice, and only then is the service turned back on so a
        // later send can succeed.
        Provisioned.setUp(app)
        catalogue()
        tax.available = false
        val vm = app.invoiceViewModelFactory.create(InvoiceViewModel::class.java)
        // Waits for both catalogue items to be loaded into the view model before adding by code.
        awaitMain { vm.masterItems.value.size == 2 }
        assertTrue(vm.addByBarcode("K1*2"))
        vm.saveInvoiceAndFiscalize("kasa") {}
        awaitMain { invoices().any { runBlocking { app.db.fiscalQueueDao().getByInvoiceId(it.id) } != null } }
        tax.available = true
        return invoices().single()
    }

    @Test
    fun withTheTaxServiceDownTheInvoiceWaitsInTheQueue() {
        val pending = queuedSale()
        // A number is given even though fiscalization failed, so numbering does not wait for the
        // tax service.
        assertEquals(InvoiceStatus.PENDING_FISCAL, pending.status)
        assertTrue(pending.number > 0)

        // Builds the worker against the app and calls doWork directly, so the queue is processed
        // once, synchronously, without WorkManager.
        val result = runBlocking { TestListenableWorkerBuilder<FiscalQueueWorker>(app).build().doWork() }
        assertTrue(result is ListenableWorker.Result.Success)
        val done = runBlocking { app.invoiceRepository.getById(pending.id)!! }
        assertEquals(InvoiceStatus.FISCALIZED, done.status)
        assertEquals(tax.accepted.last().second, done.jikr)
        assertTrue(done.fiscalIssueDateTime!!.isNotBlank())
    }

    @Test
    fun anInvoiceFiscalizedFromItsDetailsIsNotSentAgainByTheQueue() {
        val pending = queuedSale()
        val vm = app.invoiceViewModelFactory.create(InvoiceViewModel::class.java)
        vm.fiscalizeExistingInvoice(pending)
        awaitMain { !vm.isFiscalizing.value && invoices().single().status == InvoiceStatus.FISCALIZED }
        // The count is taken after the invoice was fiscalized from its details. An unchanged count
        // after the worker runs shows the queued entry was not sent a second time.
        val sent = tax.accepted.size
        runBlocking { TestListenableWorkerBuilder<FiscalQueueWorker>(app).build().doWork() }
        assertEquals(sent, tax.accepted.size)
        assertEquals(tax.accepted.last().second, invoices().single().jikr)
    }
}
