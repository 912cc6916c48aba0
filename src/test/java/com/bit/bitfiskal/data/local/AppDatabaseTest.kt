/*
 * Exercises `AppDatabase` as built with every migration from `DatabaseMigrations.ALL`. The first
 * test opens a fresh file database and runs the invoice, POS grid button and provisioned business
 * unit DAOs. The second writes a version 10 schema with rows by raw SQLite and then opens it
 * through Room. That makes every migration from 10 onward run, and the test checks that the old
 * rows survive and that added columns and tables are filled.
 */
package com.bit.bitfiskal.data.local

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.bit.bitfiskal.domain.model.InvoiceStatus
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppDatabaseTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    // The builder App.initDatabaseForCurrentCompany uses.
    private fun open(name: String) = Room.databaseBuilder(context, AppDatabase::class.java, name)
        .addMigrations(*DatabaseMigrations.ALL)
        .fallbackToDestructiveMigrationOnDowngrade()
        .build()

    @Test
    fun freshDatabaseOpensAndRunsTheCommittedDaos() = runBlocking {
        val db = open("fresh.db")
        val invoiceDao = db.invoiceDao()
        // One draft invoice numbered 7 is the only row, so the maximum number checked below is 7.
        val id = invoiceDao.insert(
            InvoiceEntity(number = 7, createdAtEpochMillis = 1_000, status = InvoiceStatus.DRAFT, totalAmount = 12.5, itemsJson = "[]")
        )
        // `updateSuccess` moves the invoice to `FISCALIZED` with its two fiscal codes, a time of
        // 2,000 ms and a time string.
        invoiceDao.updateSuccess(id, InvoiceStatus.FISCALIZED, "IKOF1", "JIKR1", 2_000, "2026-01-01T10:00:00+01:00")
        val saved = invoiceDao.getById(id)!!
        assertEquals("JIKR1", saved.jikr)
        assertEquals(InvoiceStatus.FISCALIZED, saved.status)
        // A fiscalized invoice stays unsynced until `markInvoicesSynced` is called for its id.
        assertEquals(listOf(saved), invoiceDao.getUnsyncedInvoices())
        invoiceDao.markInvoicesSynced(listOf(id))
        assertTrue(invoiceDao.getUnsyncedInvoices().isEmpty())
        assertEquals(7L, invoiceDao.getMaxInvoiceNumber())

        val buttons = db.posGridButtonDao()
        // Both buttons belong to group 1, and item 11 is hidden with a colour set. The assertions
        // fix the expected order and filtering: both buttons with 11 first, only the visible 10
        // from `observeButtons`, and 11's colour on the first row of `observeAllButtons`.
        buttons.insertAll(listOf(PosGridButtonEntity(1, 10, 1), PosGridButtonEntity(1, 11, 0, isVisible = false, colorArgb = 0xFF00FF00)))
        assertEquals(listOf(11L, 10L), buttons.observeAllButtonsForGroup(1).first().map { it.itemId })
        assertEquals(listOf(10L), buttons.observeButtons(1).first().map { it.itemId })
        assertEquals(0xFF00FF00, buttons.observeAllButtons().first().first().colorArgb)

        val units = db.provisionedBusinessUnitDao()
        // Unit 1 starts as primary and unit 2 as non-primary; both are active.
        units.insertAll(
            listOf(
                ProvisionedBusinessUnitEntity(1, "Centrala", "ab123cd456", null, null, isActive = true, isPrimary = true),
                ProvisionedBusinessUnitEntity(2, "Filijala", "xy987zz654", "Ulica 1", "Podgorica", isActive = true, isPrimary = false)
            )
        )
        // After `replacePrimary(2)`, unit 2 is the primary active unit, and unit 1 has lost the
        // flag, so exactly one stays primary.
        units.replacePrimary(2)
        assertEquals("xy987zz654", units.getPrimaryActiveBusinessUnit()?.unitCode)
        assertEquals(listOf(false, true), units.observeAll().first().map { it.isPrimary })
        db.close()
    }

    @Test
    fun version10DatabaseMigratesWithItsRows() = runBlocking {
        // `getDatabasePath` gives the file Room opens for the name "v10.db", so the raw schema
        // lands where `open` looks.
        val file = context.getDatabasePath("v10.db").apply { parentFile?.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { v10 ->
            listOf(
                "CREATE TABLE invoices (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, number INTEGER NOT NULL, createdAtEpochMillis INTEGER NOT NULL, status TEXT NOT NULL, totalAmount REAL NOT NULL, itemsJson TEXT NOT NULL, operatorName TEXT, ikof TEXT, jikr TEXT, fiscalizedAtEpochMillis INTEGER, fiscalErrorMessage TEXT, cancelledAtEpochMillis INTEGER, cancelReason TEXT, isSynced INTEGER NOT NULL)",
                "CREATE TABLE items (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, sku TEXT, name TEXT NOT NULL, unit TEXT NOT NULL, unitPrice REAL NOT NULL, vatRate REAL, isActive INTEGER NOT NULL, updatedAtEpochMillis INTEGER NOT NULL)",
                "CREATE TABLE customers (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT NOT NULL, pib TEXT, address TEXT, city TEXT, country TEXT, email TEXT, phone TEXT, updatedAtEpochMillis INTEGER NOT NULL)",
                "CREATE TABLE item_groups (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT NOT NULL, isVisible INTEGER NOT NULL, orderIndex INTEGER NOT NULL, updatedAtEpochMillis INTEGER NOT NULL)",
                "CREATE TABLE operators (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, username TEXT NOT NULL, fullName TEXT NOT NULL, role TEXT NOT NULL, isActive INTEGER NOT NULL)",
                "CREATE UNIQUE INDEX index_operators_username ON operators(username)",
                "INSERT INTO invoices VALUES (1, 41, 1000, 'FISCALIZED', 9.9, '[]', 'Ana', 'IK', 'JK', 1000, NULL, NULL, NULL, 1)",
                "INSERT INTO items VALUES (1, 'SKU-1', 'Kafa', 'kom', 1.5, 21, 1, 1000)",
                "INSERT INTO customers VALUES (1, 'Kupac', '02345678', NULL, NULL, 'MNE', NULL, NULL, 1000)",
                "INSERT INTO operators VALUES (1, 'ana', 'Ana A.', 'ADMIN', 1)",
                "PRAGMA user_version = 10"
            ).forEach(v10::execSQL)
        }

        // Opening runs every migration from 10 onward before the first query returns.
        val db = open("v10.db")
        val invoice = db.invoiceDao().getById(1)!!
        assertEquals(41L, invoice.number)
        // The old invoice row gets `paymentMethod` "CASH" and a 32-character `invoiceUuid` it did
        // not have before.
        assertEquals("CASH", invoice.paymentMethod)
        assertEquals(32, invoice.invoiceUuid.length)
        // The item stored with `vatRate` 21 comes out with tax category "VAT_21", and the old
        // customer stays findable by its PIB.
        assertEquals("VAT_21", db.itemDao().getByCode("SKU-1")?.taxCategoryCode)
        assertEquals("02345678", db.customerDao().getByPib("02345678")?.pib)
        assertNotNull(db.operatorDao().getOperatorByUsername("ana"))
        // Version 10 had no unit of measure table, yet five units exist after migration, and the
        // fiscal queue table exists with no queued rows.
        assertEquals(5, db.unitOfMeasureDao().getAllOnce().size)
        assertEquals(0, db.fiscalQueueDao().countByStatusSync("QUEUED"))
        db.close()
    }
}
