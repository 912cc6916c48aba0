/*
 * Checks repository rules against a fresh in-memory `AppDatabase`: invoice numbering per type,
 * status changes, refused edits and re-syncing after a cancel. It also checks that catalogue
 * deletes are refused while items use a group or unit, that a unit code rename reaches its items,
 * and that an enqueued invoice is picked up by the queue.
 */
package com.bit.bitfiskal.data.repository

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.bit.bitfiskal.data.local.AppDatabase
import com.bit.bitfiskal.data.local.FiscalQueueEntity
import com.bit.bitfiskal.data.local.InvoiceEntity
import com.bit.bitfiskal.data.local.ItemEntity
import com.bit.bitfiskal.domain.model.InvoiceStatus
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RepositoryRulesTest {
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java)
        .allowMainThreadQueries().build()

    @After
    fun close() = db.close()

    /**
     * Builds a draft with total 10.0 and an empty item list; only the number and the invoice type
     * vary.
     */
    private fun invoice(number: Long, type: String = "SALE") = InvoiceEntity(
        number = number, createdAtEpochMillis = 1_000, status = InvoiceStatus.DRAFT,
        totalAmount = 10.0, itemsJson = "[]", invoiceType = type
    )

    @Test
    fun invoiceNumberingAndStatusChanges() = runBlocking {
        val repo = InvoiceRepository(db.invoiceDao())
        // Sale invoice 4 and corrective invoice 9 give next numbers 5 and 10, one more than the
        // highest of the same type.
        repo.save(invoice(4))
        repo.save(invoice(9, "CORRECTIVE"))
        // Numbers run per invoice type.
        assertEquals(5L, repo.nextInvoiceNumber())
        assertEquals(10L, repo.nextInvoiceNumber("CORRECTIVE"))

        val id = repo.save(invoice(5))
        repo.markFiscalFailed(id, "SEP nedostupan")
        assertEquals(InvoiceStatus.FISCAL_FAILED, repo.getById(id)?.status)
        assertEquals("SEP nedostupan", repo.getById(id)?.fiscalErrorMessage)

        // A success after a failure sets `FISCALIZED` and clears the earlier error message.
        repo.markFiscalSuccess(id, "IKOF", "JIKR", "2026-12-13T10:00:00+01:00")
        val fiscalized = repo.getById(id)!!
        assertEquals(InvoiceStatus.FISCALIZED, fiscalized.status)
        assertNull(fiscalized.fiscalErrorMessage)

        // A fiscalized invoice can no longer be edited.
        repo.updateEditableInvoice(id, "[]", 99.0, "CARD", null, null, null, null, null, null)
        // The total stays 10.0 with zero tolerance, so the edit to 99.0 had no effect.
        assertEquals(10.0, repo.getById(id)!!.totalAmount, 0.0)

        // Invoice 42 does not exist; the link is stored as given.
        repo.markCorrected(id, 42L)
        assertEquals(InvoiceStatus.CORRECTED, repo.getById(id)?.status)
        assertEquals(42L, repo.getById(id)?.correctedByInvoiceId)

        // Cancelling an invoice already on the server marks it for sending again.
        db.invoiceDao().markInvoicesSynced(listOf(id))
        // Invoice `id` was marked synced just before, so finding it among the unsynced invoices
        // shows the cancel reset the flag.
        repo.cancelInvoice(id, "Povrat robe")
        assertTrue(db.invoiceDao().getUnsyncedInvoices().any { it.id == id })
    }

    @Test
    fun catalogDeletesRefuseWhatItemsUse() = runBlocking {
        // The repository is built over the group, unit and item DAOs, so it can see which groups
        // and units items use.
        val repo = CatalogMetaRepository(db.itemGroupDao(), db.unitOfMeasureDao(), db.itemDao())
        repo.saveGroup(null, "Piće", 0, true)
        repo.saveUnit(null, "kom", "Komad", 0)
        val group = db.itemGroupDao().findByName("Piće")!!
        val unit = db.unitOfMeasureDao().findByCode("kom")!!
        db.itemDao().insert(
            ItemEntity(code = "K1", sku = null, name = "Kafa", groupId = group.id, groupName = "Piće", unit = "kom",
                itemType = "GOODS", unitPrice = 1.5, vatRate = 21.0, taxCategoryCode = "VAT_21")
        )

        // Item K1 uses both the group and the unit, so both deletes must throw
        // `IllegalArgumentException`. A second group with the same name must fail with any
        // exception.
        assertTrue(runCatching { repo.deleteGroup(group.id) }.exceptionOrNull() is IllegalArgumentException)
        assertTrue(runCatching { repo.deleteUnit(unit.id) }.exceptionOrNull() is IllegalArgumentException)
        assertTrue(runCatching { repo.saveGroup(null, "Piće", 0, true) }.isFailure)

        // A unit code renamed is carried to the items that use it.
        repo.saveUnit(unit.id, "kom.", "Komad", 0, previousCode = "kom")
        // The item's `unit` follows the new code "kom." because `previousCode` named the old one.
        assertEquals("kom.", db.itemDao().getByCode("K1")?.unit)
    }

    @Test
    fun enqueuedInvoiceIsPickedByTheQueue() = runBlocking {
        // Enqueues invoice 7 with reason "offline". `pickBatch`, given the current time and a
        // limit of 10, must return it with status `PENDING`.
        FiscalQueueRepository(db.fiscalQueueDao()).enqueue(7L, "offline")
        val picked = db.fiscalQueueDao().pickBatch(System.currentTimeMillis(), 10)
        assertEquals(listOf(7L), picked.map { it.invoiceId })
        assertEquals(FiscalQueueEntity.PENDING, picked.single().status)
    }
}
