/*
 * Exposes item lists as Flows straight from the DAO and guards writes. save first validates the
 * required fields, price, type and VAT rate. It then rejects a code or SKU already held by another
 * item, and only after that inserts or updates. Failures throw IllegalStateException through
 * error() with a user-facing message, so callers must catch it to show the text.
 */
package com.bit.bitfiskal.data.repository

import com.bit.bitfiskal.data.local.ItemDao
import com.bit.bitfiskal.data.local.ItemEntity
import kotlinx.coroutines.flow.Flow

class ItemRepository(
    private val dao: ItemDao
) {
    fun observeActiveItems(): Flow<List<ItemEntity>> {
        return dao.observeActiveItems()
    }

    fun observeAllItems(): Flow<List<ItemEntity>> {
        return dao.observeAllItems()
    }

    fun observeFilteredItems(
        query: String,
        onlyActive: Boolean,
        groupId: Long?,
        itemType: String
    ): Flow<List<ItemEntity>> {
        return dao.observeFilteredItems(
            query,
            onlyActive,
            groupId,
            itemType
        )
    }

    suspend fun getById(id: Long): ItemEntity? {
        return dao.getById(id)
    }

    /**
     * An id of 0 means a new item, which is inserted, and the DAO's new id is returned. Any other
     * id updates that row and returns the same id.
     */
    suspend fun save(item: ItemEntity): Long {
        validate(item)

        val existingByCode = dao.getByCode(item.code)
        // Comparing ids lets an item keep its own code when it is saved again, while a different
        // item with the same code is rejected.
        if (existingByCode != null && existingByCode.id != item.id) {
            error("Šifra artikla već postoji.")
        }

        val sku = item.sku
        // SKU is optional, so the uniqueness check runs only when one is given; null or blank SKUs
        // never clash.
        if (!sku.isNullOrBlank()) {
            val existingBySku = dao.getBySku(sku)
            if (existingBySku != null && existingBySku.id != item.id) {
                error("SKU / barkod već postoji.")
            }
        }

        return if (item.id == 0L) {
            dao.insert(item)
        } else {
            dao.update(item)
            item.id
        }
    }

    /**
     * Only the active flag and the update time, taken from the device clock, change here; no
     * validation runs.
     */
    suspend fun setActive(
        id: Long,
        active: Boolean
    ) {
        dao.setActive(
            id = id,
            active = active,
            updatedAt = System.currentTimeMillis()
        )
    }

    /**
     * Checks run in order and the first failure throws, so only one message is reported at a time.
     */
    private fun validate(item: ItemEntity) {
        if (item.name.isBlank()) {
            error("Naziv je obavezan.")
        }

        if (item.code.isBlank()) {
            error("Šifra je obavezna.")
        }

        if (item.unit.isBlank()) {
            error("Jedinica mjere je obavezna.")
        }

        if (item.unitPrice < 0.0) {
            error("Cijena ne može biti negativna.")
        }

        if (item.itemType != "GOODS" && item.itemType != "SERVICE") {
            error("Tip mora biti GOODS ili SERVICE.")
        }

        // VAT is matched by exact Double equality, so 21.0 passes but 20.999 is rejected.
        val allowedVatRates = setOf(0.0, 7.0, 15.0, 21.0)

        if (item.vatRate !in allowedVatRates) {
            error("Dozvoljene PDV stope su 0, 7, 15 i 21.")
        }
    }
}
