/*
 * Tests SyncManager and the fiscal-queue admin against the backend in StubServers and the app's
 * Room database. The first two tests push local rows, wipe the tables, and bring the rows back by
 * restore or catalogue pull, so the data only survives through the backend. The third checks that
 * invoice numbers from the backend run consecutively within a type. The last test drives
 * FiscalQueueAdminViewModel and waits on the main looper until its Room writes show up.
 */
package com.bit.bitfiskal.sync

import androidx.test.core.app.ApplicationProvider
import com.bit.bitfiskal.App
import com.bit.bitfiskal.data.local.CashMovementEntity
import com.bit.bitfiskal.data.local.CustomerEntity
import com.bit.bitfiskal.data.local.FiscalQueueEntity
import com.bit.bitfiskal.data.local.InvoiceEntity
import com.bit.bitfiskal.data.local.ItemEntity
import com.bit.bitfiskal.data.remote.CashMovementType
import com.bit.bitfiskal.domain.model.InvoiceStatus
import com.bit.bitfiskal.domain.model.PaymentMethod
import com.bit.bitfiskal.presentation.FiscalQueueAdminViewModel
import com.bit.bitfiskal.stubs.StubServers
import com.bit.bitfiskal.testing.Provisioned
import com.bit.bitfiskal.testing.awaitMain
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Push, restore, catalogue push and pull, invoice numbers and the fiscal queue's admin. */
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val app = ApplicationProvider.getApplicationContext<App>()
    private val backend = StubServers.backend

    @Test
    fun pushedDataIsRestoredAfterAWipe() = runBlocking {
        // Provisioning sets the company id to 7, which is the key the backend files pushed
        // invoices under, as the check of backend.invoices[7L] below relies on.
        Provisioned.setUp(app)
        val db = app.db
        db.invoiceDao().insert(InvoiceEntity(number = 5, createdAtEpochMillis = 10, status = InvoiceStatus.FISCALIZED, totalAmount = 9.0, itemsJson = "[]", ikof = "IK", jikr = "JK"))
        db.cashMovementDao().insert(CashMovementEntity(createdAtEpochMillis = 10, amount = 50.0, type = CashMovementType.INITIAL, status = InvoiceStatus.FISCALIZED))

        val push = SyncManager.pushUnsynced(app)
        assertTrue(push is SyncResult.Success)
        assertTrue(backend.invoices[7L].orEmpty().isNotEmpty())
        // A successful push marks the pushed invoices as synced, so a second push would have
        // nothing left to send.
        assertTrue(db.invoiceDao().getUnsyncedInvoices().isEmpty())

        // Both tables are emptied so the single invoice and the single movement that come back can
        // only come from the backend.
        db.invoiceDao().deleteAllInvoices()
        db.cashMovementDao().deleteAllMovements()
        assertEquals(RestoreResult.Success, SyncManager.restoreFromServer(app))
        // single() fails if the restore inserted the invoice twice or not at all; the number and
        // JIKR checked next show that the fiscal fields come back too.
        val restored = db.invoiceDao().observeAll().first().single()
        assertEquals(5L, restored.number)
        assertEquals("JK", restored.jikr)
        assertEquals(listOf(50.0), db.cashMovementDao().observeAll().first().map { it.amount })
    }

    @Test
    fun catalogueGoesUpAndComesBackWithoutDuplicates() = runBlocking {
        Provisioned.setUp(app)
        val db = app.db
        // The group is created through the repository so the item row can carry both its id and
        // its name.
        val group = app.posRepository.ensureGroup("Piće")
        db.itemDao().insert(ItemEntity(code = "K1", sku = "590", name = "Kafa", groupId = group.id, groupName = group.name, unit = "kom", itemType = "GOODS", unitPrice = 1.5, vatRate = 21.0, taxCategoryCode = "VAT_21"))
        db.customerDao().insert(CustomerEntity(name = "Kupac", pib = "03456789", address = null, city = null, country = "MNE", email = null, phone = null, updatedAtEpochMillis = 1))

        assertTrue(SyncManager.pushCatalogData(app) is CatalogPushResult.Success)
        db.itemDao().deleteAll()
        db.customerDao().deleteAll()
        // Groups are cleared as well, so the pull must rebuild the group as well as the item that
        // refers to it.
        db.itemGroupDao().clear()

        // Pulling twice must stay idempotent: the lists of one element below would grow on the
        // second pull if it inserted rows instead of matching existing ones.
        repeat(2) { assertTrue(SyncManager.pullCatalogData(app) is MasterSyncResult.Success) }
        assertEquals(listOf("K1"), db.itemDao().getAllOnce().map { it.code })
        assertEquals(listOf("Kupac"), db.customerDao().getAllOnce().map { it.name })
        assertEquals(listOf("Piće"), db.itemGroupDao().getAllOnce().map { it.name })
    }

    @Test
    fun invoiceNumbersRunPerTypeAndGroup() = runBlocking {
        Provisioned.setUp(app)
        // Two SALE requests with the same payment method must come back consecutive, for example
        // 41 and then 42.
        val first = SyncManager.requestNextInvoiceNumber(app, "SALE", PaymentMethod.TRANSFER)
        assertEquals(first + 1, SyncManager.requestNextInvoiceNumber(app, "SALE", PaymentMethod.TRANSFER))
        val corrective = SyncManager.requestNextInvoiceNumber(app, "CORRECTIVE", PaymentMethod.CASH)
        // CORRECTIVE numbers stay consecutive even though the payment method changes from CASH to
        // CARD, so cash and card share one sequence for that type.
        assertEquals(corrective + 1, SyncManager.requestNextInvoiceNumber(app, "CORRECTIVE", PaymentMethod.CARD))
    }

    @Test
    fun queueAdminRetriesAndClears() {
        // This test never calls Provisioned.setUp; the admin view model only touches the local
        // queue table.
        val dao = app.db.fiscalQueueDao()
        runBlocking {
            dao.upsert(FiscalQueueEntity(invoiceId = 1, createdAtEpochMillis = 1, updatedAtEpochMillis = 1, status = FiscalQueueEntity.FAILED, nextAttemptAtEpochMillis = Long.MAX_VALUE))
            dao.upsert(FiscalQueueEntity(invoiceId = 2, createdAtEpochMillis = 1, updatedAtEpochMillis = 1, status = FiscalQueueEntity.DONE))
        }
        val vm = app.fiscalQueueAdminViewModelFactory.create(FiscalQueueAdminViewModel::class.java)
        vm.retryInvoice(1)
        // The view model writes off the test thread, so the main looper is run until the FAILED
        // row reads PENDING, even though its next attempt was set to Long.MAX_VALUE.
        awaitMain { runBlocking { dao.getByInvoiceId(1)?.status } == FiscalQueueEntity.PENDING }
        // The DONE row was last updated at epoch millisecond 1, so this cutoff removes it, which
        // the wait below checks by expecting null.
        vm.clearDoneOlderThan(1)
        awaitMain { runBlocking { dao.getByInvoiceId(2) } == null }
    }
}
