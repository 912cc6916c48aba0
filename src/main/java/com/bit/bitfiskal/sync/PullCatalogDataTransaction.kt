/*
 * Merges catalog lists pulled from the server into the local database, one entity kind after
 * another. Groups are written first, so the group map read back afterwards covers both old and new
 * rows; items then use that map to resolve their group id and name. Each kind matches an existing
 * local row by a key (group name, item server id or code, customer PIB, unit code) and reuses that
 * row's id. Rows whose key is blank are skipped.
 */
package com.bit.bitfiskal.sync

import com.bit.bitfiskal.data.local.AppDatabase
import com.bit.bitfiskal.data.local.CustomerEntity
import com.bit.bitfiskal.data.local.ItemEntity
import com.bit.bitfiskal.data.local.ItemGroupEntity
import com.bit.bitfiskal.data.local.UnitOfMeasureEntity

internal suspend fun pullCatalogDataTransaction(
    db: AppDatabase,
    groupEntities: List<ItemGroupEntity>,
    itemEntities: List<ItemEntity>,
    customerEntities: List<CustomerEntity>,
    unitEntities: List<UnitOfMeasureEntity>
) {
    groupEntities.forEach { serverGroup ->
        val normalizedName = serverGroup.name.trim()
        if (normalizedName.isBlank()) return@forEach
        // Matching ignores case, so server "Drinks" reuses the local id of "drinks" while storing
        // the trimmed server spelling.
        val existingByName = db.itemGroupDao().findByNameInsensitive(normalizedName)
        if (existingByName == null) {
            db.itemGroupDao().insert(
                serverGroup.copy(
                    id = 0L,
                    name = normalizedName
                )
            )
        } else {
            db.itemGroupDao().insert(
                serverGroup.copy(
                    id = existingByName.id,
                    name = normalizedName
                )
            )
        }
    }

    val allGroupsAfterUpsert = db.itemGroupDao().getAllOnce()
    // Keys are trimmed lowercase names and values are whole group rows, giving items both the id
    // and the stored spelling.
    val groupIdByName = allGroupsAfterUpsert.associateBy { it.name.trim().lowercase() }

    itemEntities.forEach { serverItem ->
        if (serverItem.code.isBlank()) return@forEach
        val mappedGroupName = serverItem.groupName?.trim()
        // Example: groupName " Drinks " becomes "drinks", and a stored group "Drinks" supplies its
        // local id; a null, blank or unmatched name keeps the server's own groupId.
        val mappedGroupId = mappedGroupName
            ?.lowercase()
            ?.takeIf { it.isNotBlank() }
            ?.let { groupIdByName[it]?.id }
            ?: serverItem.groupId

        val mappedItem = serverItem.copy(
            groupId = mappedGroupId,
            groupName = mappedGroupName?.lowercase()?.takeIf { it.isNotBlank() }?.let { groupIdByName[it] }?.name
                ?: mappedGroupName
        )

        // Match by server id first, then fall back to the item code.
        val existingByServerId = mappedItem.serverId?.takeIf { it > 0L }?.let { db.itemDao().getByServerId(it) }
        // A null or non-positive serverId skips the server-id lookup and goes straight to the
        // code.
        val existing = existingByServerId ?: db.itemDao().getByCode(mappedItem.code)
        if (existing == null) {
            db.itemDao().insert(mappedItem.copy(id = 0L))
        } else {
            db.itemDao().update(
                mappedItem.copy(
                    id = existing.id,
                    serverId = mappedItem.serverId
                )
            )
        }
    }

    customerEntities.forEach { serverCustomer ->
        val pib = serverCustomer.pib?.trim().orEmpty()
        // Customers without a PIB are skipped because it is their only match key.
        if (pib.isBlank()) return@forEach
        val existing = db.customerDao().getByPib(pib)
        if (existing == null) {
            db.customerDao().insert(serverCustomer.copy(id = 0L))
        } else {
            db.customerDao().insert(
                serverCustomer.copy(
                    id = existing.id,
                    serverId = serverCustomer.serverId,
                    discountPercent = serverCustomer.discountPercent,
                    paymentDueDays = serverCustomer.paymentDueDays
                )
            )
        }
    }

    unitEntities.forEach { serverUnit ->
        val code = serverUnit.code.trim()
        val name = serverUnit.name.trim()
        if (code.isBlank() || name.isBlank()) return@forEach
        val existing = db.unitOfMeasureDao().findByCode(code)
        if (existing == null) {
            // A new unit keeps a positive server id; otherwise the current time in milliseconds
            // becomes its id.
            db.unitOfMeasureDao().insert(serverUnit.copy(id = if (serverUnit.id > 0L) serverUnit.id else System.currentTimeMillis(), code = code, name = name))
        } else {
            db.unitOfMeasureDao().insert(serverUnit.copy(id = existing.id, code = code, name = name))
        }
    }
}
