/*
 * Checks the rules a sale rests on, each in isolation: line and invoice totals with VAT included
 * in the price, barcode parsing, the order in which fiscal preconditions block, and the queue's
 * retry backoff. The view-model and validator tests use the app's Room database. The queue test
 * builds its own FiscalQueueProcessor with a fiscal service that always fails and a clock the test
 * moves by hand, so each processBatch call is one controlled step.
 */
package com.bit.bitfiskal.ui.invoice

import androidx.test.core.app.ApplicationProvider
import com.bit.bitfiskal.App
import com.bit.bitfiskal.data.local.FiscalQueueEntity
import com.bit.bitfiskal.data.local.InvoiceEntity
import com.bit.bitfiskal.data.local.ItemEntity
import com.bit.bitfiskal.data.remote.BlockingFiscalService
import com.bit.bitfiskal.data.repository.FiscalQueueRepository
import com.bit.bitfiskal.domain.model.InvoiceItem
import com.bit.bitfiskal.domain.model.InvoiceStatus
import com.bit.bitfiskal.fiscal.FiscalPreconditionResult
import com.bit.bitfiskal.fiscal.FiscalPreconditionsValidator
import com.bit.bitfiskal.presentation.InvoiceViewModel
import com.bit.bitfiskal.sync.FiscalQueueBackoff
import com.bit.bitfiskal.sync.FiscalQueueProcessor
import com.bit.bitfiskal.sync.RoomFiscalInvoiceStoreAccess
import com.bit.bitfiskal.testing.Provisioned
import com.bit.bitfiskal.testing.awaitMain
import com.bit.bitfiskal.util.BarcodeParser
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the sale rests on: totals, barcodes, the preconditions, the queue's backoff. */
@RunWith(RobolectricTestRunner::class)
class InvoiceRulesTest {
    private val app = ApplicationProvider.getApplicationContext<App>()

    @Test
    fun totalsCarryLineAndInvoiceDiscountsWithVatInside() {
        // 2 × 12.1 = 24.2, less 10% gives a total of 21.78. Since VAT is included in the price,
        // the base is 21.78 / 1.21 = 18.0 and the VAT is 21.78 − 18.0 = 3.78.
        val line = InvoiceItem(name = "Kafa", quantity = 2.0, unitPrice = 12.1, vatRate = 21.0, discountPercent = 10.0)
        assertEquals(21.78, line.total, 0.0)
        assertEquals(18.0, line.baseAmount, 0.0)
        assertEquals(3.78, line.vatAmount, 0.0)

        runBlocking {
            app.db.itemDao().insert(ItemEntity(code = "K1", sku = "5901", name = "Kafa", groupId = null, groupName = null, unit = "kom", itemType = "GOODS", unitPrice = 10.0, vatRate = 21.0, taxCategoryCode = "VAT_21"))
        }
        val vm = app.invoiceViewModelFactory.create(InvoiceViewModel::class.java)
        awaitMain { vm.masterItems.value.isNotEmpty() }
        // "5901" matches the item's SKU and "k1" matches its code ignoring case; both add to the
        // same line, so 3 + 1 gives one item with quantity 4.
        assertTrue(vm.addByBarcode("5901*3"))
        assertTrue(vm.addByBarcode("k1"))
        assertEquals(4.0, vm.items.single().quantity, 0.0)
        vm.applyManualDiscount(10.0)
        // Four units at 10.0 make 40.0, so the asserted 30.0 means the manual discount of 10.0
        // comes off as an amount, not as a percentage.
        assertEquals(30.0, vm.totalAmount(), 0.0)
        // An unknown code returns false and leaves its message in saveMessage, with the code
        // upper-cased as the parser returns it.
        assertFalse(vm.addByBarcode("NEMA*2"))
        assertEquals("Artikal sa šifrom NEMA nije pronađen.", vm.saveMessage.value)
    }

    @Test
    fun barcodeQuantities() {
        // Codes are upper-cased, and "*" or " x " separate the quantity, with a decimal comma
        // accepted as in 1,5.
        assertEquals(BarcodeParser.Parsed("ABC", 2.0), BarcodeParser.parse("abc*2"))
        assertEquals(BarcodeParser.Parsed("ABC", 1.5), BarcodeParser.parse("ABC x 1,5"))
        assertEquals(BarcodeParser.Parsed("ABC", 1.0), BarcodeParser.parse("ABC"))
        // A zero quantity, an empty code before the separator, or a quantity that is not a number
        // all make the parse return null.
        assertNull(BarcodeParser.parse("ABC*0"))
        assertNull(BarcodeParser.parse("x2"))
        assertNull(BarcodeParser.parse("ABC*dva"))
        // An x or a dash inside a plain SKU splits nothing.
        assertEquals(BarcodeParser.Parsed("MAXI", 1.0), BarcodeParser.parse("maxi"))
        assertEquals(BarcodeParser.Parsed("AB-CD", 1.0), BarcodeParser.parse("AB-CD"))
    }

    @Test
    fun preconditionsBlockInTheirOrder() = runBlocking {
        val db = app.db
        val validator = FiscalPreconditionsValidator(
            db.provisionedBusinessUnitDao(), db.provisionedEnuDao(), db.provisionedCertificateDao(), db.operatorDao(), app.operatorSessionStore
        )
        // Before provisioning, the first check to block is the one naming the business unit, so it
        // runs before the operator check.
        val blocked = validator.validateForInvoice() as FiscalPreconditionResult.Blocked
        assertTrue(blocked.userMessage.contains("poslovna jedinica"))
        Provisioned.setUp(app)
        assertEquals(FiscalPreconditionResult.Valid, validator.validateForInvoice())
        // With only the operator cleared, the cash-movement check blocks on the operator, while
        // everything provisioned still passes.
        app.operatorSessionStore.clearCurrentOperator()
        assertTrue((validator.validateForCashMovement() as FiscalPreconditionResult.Blocked).userMessage.contains("operater"))
    }

    @Test
    fun queueBacksOffThenFailsForGood() = runBlocking {
        val db = app.db
        val invoiceId = db.invoiceDao().insert(
            InvoiceEntity(number = 3, createdAtEpochMillis = 1, status = InvoiceStatus.PENDING_FISCAL, totalAmount = 1.0, itemsJson = "[]")
        )
        // The enqueue happens after the invoice row exists, because the processor reads and
        // updates that invoice.
        FiscalQueueRepository(db.fiscalQueueDao()).enqueue(invoiceId, "offline")
        var now = 1_000_000L
        val processor = FiscalQueueProcessor(
            RoomFiscalInvoiceStoreAccess.queueStore(db), RoomFiscalInvoiceStoreAccess.invoiceStore(db),
            BlockingFiscalService("SEP nedostupan"), nowProvider = { now }, maxAttempts = 2
        )
        // The first attempt fails at now = 1,000,000: attempts becomes 1, the row is FAILED with a
        // next attempt computed from now and 1, and the invoice is FISCAL_FAILED.
        processor.processBatch()
        val failed = db.fiscalQueueDao().getByInvoiceId(invoiceId)!!
        assertEquals(FiscalQueueEntity.FAILED, failed.status)
        assertEquals(1, failed.attempts)
        assertEquals(FiscalQueueBackoff.computeNextAttempt(now, 1), failed.nextAttemptAtEpochMillis)
        assertEquals(InvoiceStatus.FISCAL_FAILED, db.invoiceDao().getById(invoiceId)?.status)

        // At the same instant the row is not yet due, so the batch processes nothing.
        assertEquals(0, processor.processBatch().processedCount)
        // Setting the clock to exactly the next-attempt time makes the row due, so a row counts as
        // due once its time is reached.
        now = failed.nextAttemptAtEpochMillis
        assertEquals(1, processor.processBatch().processedCount)
        // The second failure brings attempts to maxAttempts, 2, so the row becomes TERMINAL_FAILED
        // and will not be retried.
        assertEquals(FiscalQueueEntity.TERMINAL_FAILED, db.fiscalQueueDao().getByInvoiceId(invoiceId)?.status)
    }
}
