/*
 * Checks and stores item groups and units of measure, and keeps the items that refer to them in
 * step. Each save trims its input and rejects blanks. It also rejects a name or code already held
 * by a different row, then writes the row and passes renames on to items through ItemDao. Each
 * delete is refused while an item still refers to the group or unit. The observe methods return
 * live lists straight from the DAOs.
 */
package com.bit.bitfiskal.data.repository

import com.bit.bitfiskal.data.local.ItemDao
import com.bit.bitfiskal.data.local.ItemGroupDao
import com.bit.bitfiskal.data.local.ItemGroupEntity
import com.bit.bitfiskal.data.local.UnitOfMeasureDao
import com.bit.bitfiskal.data.local.UnitOfMeasureEntity
import kotlinx.coroutines.flow.Flow

class CatalogMetaRepository(
    private val itemGroupDao: ItemGroupDao,
    private val unitDao: UnitOfMeasureDao,
    private val itemDao: ItemDao
) {
    fun observeGroups(): Flow<List<ItemGroupEntity>> = itemGroupDao.observeAll()

    fun observeUnits(): Flow<List<UnitOfMeasureEntity>> = unitDao.observeAll()

    suspend fun saveGroup(
        id: Long?,
        name: String,
        orderIndex: Int,
        isVisible: Boolean
    ) {
        // An id of zero or below becomes null, so id = 0 creates a new group rather than editing
        // row 0.
        val normalizedId = id?.takeIf { it > 0L }
        val cleanName = name.trim()
        require(cleanName.isNotBlank()) { "Naziv grupe je obavezan." }

        val duplicate = itemGroupDao.findByName(cleanName)
        // A matching name counts as a conflict only when it belongs to another row, so an edit
        // that keeps its own name finds itself and passes.
        if (duplicate != null && (normalizedId == null || duplicate.id != normalizedId)) {
            error("Grupa sa tim nazivom već postoji.")
        }

        // New groups take the current timestamp as their id.
        val now = System.currentTimeMillis()
        val targetId = normalizedId ?: now
        // Only a new group with no positive orderIndex gets nextOrderIndex. An edit keeps the
        // value it was given, even 0.
        val nextOrder = if (normalizedId == null && orderIndex <= 0) {
            itemGroupDao.nextOrderIndex()
        } else {
            orderIndex
        }

        // Update the row if it exists, otherwise insert it.
        itemGroupDao.updateMeta(
            id = targetId,
            name = cleanName,
            orderIndex = nextOrder,
            isVisible = isVisible,
            updatedAt = now
        )
        // The read after updateMeta shows whether any row was written, and the group is inserted
        // only when none exists under targetId.
        val existing = itemGroupDao.getById(targetId)
        if (existing == null) {
            itemGroupDao.insert(
                ItemGroupEntity(
                    id = targetId,
                    name = cleanName,
                    isVisible = isVisible,
                    orderIndex = nextOrder,
                    updatedAtEpochMillis = now
                )
            )
        }
        // This runs on every save, new groups included, so items tied to targetId carry the
        // trimmed name.
        itemDao.renameGroupReferences(
            groupId = targetId,
            newName = cleanName,
            updatedAt = now
        )
    }

    suspend fun deleteGroup(id: Long) {
        // Any item that still uses this group id makes require throw, and nothing is deleted.
        val count = itemDao.countByGroupId(id)
        require(count == 0) {
            "Grupa se ne može obrisati jer je vezana za artikle/usluge."
        }
        itemGroupDao.deleteById(id)
    }

    suspend fun saveUnit(
        id: Long?,
        code: String,
        name: String,
        orderIndex: Int,
        previousCode: String? = null
    ) {
        val normalizedId = id?.takeIf { it > 0L }
        val cleanCode = code.trim()
        val cleanName = name.trim()
        require(cleanCode.isNotBlank()) { "Šifra jedinice mjere je obavezna." }
        require(cleanName.isNotBlank()) { "Naziv jedinice mjere je obavezan." }

        val duplicateCode = unitDao.findByCode(cleanCode)
        if (duplicateCode != null && (normalizedId == null || duplicateCode.id != normalizedId)) {
            error("Jedinica mjere sa tom šifrom već postoji.")
        }

        // Code and name are checked separately, so a unit must be unique in both.
        val duplicateName = unitDao.findByName(cleanName)
        if (duplicateName != null && (normalizedId == null || duplicateName.id != normalizedId)) {
            error("Jedinica mjere sa tim nazivom već postoji.")
        }

        // New units take the current timestamp as their id.
        val now = System.currentTimeMillis()
        val targetId = normalizedId ?: now
        // This follows the same ordering rule as groups: only a new unit with orderIndex <= 0
        // takes nextOrderIndex.
        val nextOrder = if (normalizedId == null && orderIndex <= 0) {
            unitDao.nextOrderIndex()
        } else {
            orderIndex
        }

        unitDao.insert(
            UnitOfMeasureEntity(
                id = targetId,
                code = cleanCode,
                name = cleanName,
                orderIndex = nextOrder,
                isActive = true,
                updatedAtEpochMillis = now
            )
        )

        // Items referencing the old code are moved to the new one.
        val oldCode = previousCode?.trim()
        // Both codes are compared after trimming, so previousCode " kom " with code "kom" triggers
        // no rename.
        if (!oldCode.isNullOrBlank() && oldCode != cleanCode) {
            itemDao.renameUnitReferences(
                oldUnitCode = oldCode,
                newUnitCode = cleanCode,
                updatedAt = now
            )
        }
    }

    suspend fun deleteUnit(id: Long) {
        // An unknown id returns without error. Usage is counted by the unit's code, not its id.
        val entity = unitDao.getById(id) ?: return
        val count = itemDao.countByUnitCode(entity.code)
        require(count == 0) {
            "Jedinica mjere se ne može obrisati jer je vezana za artikle/usluge."
        }
        unitDao.deleteById(id)
    }

    suspend fun setGroupVisible(id: Long, visible: Boolean) = itemGroupDao.setVisible(id, visible)

    /**
     * Only the unit toggle passes a timestamp; setGroupVisible passes just the id and flag.
     */
    suspend fun setUnitActive(id: Long, active: Boolean) = unitDao.setActive(id, active, System.currentTimeMillis())

    /** Stores each group's position in the list as its orderIndex. */
    suspend fun reorderGroups(groups: List<ItemGroupEntity>) {
        val now = System.currentTimeMillis()
        // The first group gets orderIndex 0. Name and visibility are written back from the
        // entities passed in, and all rows share one timestamp.
        groups.forEachIndexed { index, group -> itemGroupDao.updateMeta(group.id, group.name, index, group.isVisible, now) }
    }

    /** Stores each unit's position in the list as its orderIndex. */
    suspend fun reorderUnits(units: List<UnitOfMeasureEntity>) {
        val now = System.currentTimeMillis()
        // Each unit is written through insert as a copy that keeps every field except orderIndex
        // and the timestamp.
        units.forEachIndexed { index, unit -> unitDao.insert(unit.copy(orderIndex = index, updatedAtEpochMillis = now)) }
    }
}
