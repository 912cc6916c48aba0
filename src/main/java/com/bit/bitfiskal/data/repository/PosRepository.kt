/*
 * Wraps the item-group and grid-button DAOs: the observe methods pass the DAOs' Flows through
 * unchanged, and the suspend methods write through the same DAOs. Buttons are tied to a group by
 * its id, and replaceButtonsForGroup uses that id to swap one group's buttons. ensureGroup looks
 * up a group by trimmed name or creates it, and clear empties both DAOs.
 */
package com.bit.bitfiskal.data.repository

import com.bit.bitfiskal.data.local.ItemGroupDao
import com.bit.bitfiskal.data.local.ItemGroupEntity
import com.bit.bitfiskal.data.local.PosGridButtonDao
import com.bit.bitfiskal.data.local.PosGridButtonEntity
import kotlinx.coroutines.flow.Flow

class PosRepository(
    private val groupDao: ItemGroupDao,
    private val buttonDao: PosGridButtonDao
) {
    fun observeGroups(): Flow<List<ItemGroupEntity>> = groupDao.observeVisible()
    fun observeAllGroups(): Flow<List<ItemGroupEntity>> = groupDao.observeAll()
    fun observeButtons(groupId: Long): Flow<List<PosGridButtonEntity>> =
        buttonDao.observeButtons(groupId)
    fun observeAllButtonsForGroup(groupId: Long): Flow<List<PosGridButtonEntity>> =
        buttonDao.observeAllButtonsForGroup(groupId)
    fun observeAllButtons(): Flow<List<PosGridButtonEntity>> = buttonDao.observeAllButtons()

    suspend fun saveGroups(groups: List<ItemGroupEntity>) {
        groupDao.insertAll(groups)
    }

    suspend fun saveButtons(buttons: List<PosGridButtonEntity>) {
        buttonDao.insertAll(buttons)
    }

    /**
     * The delete runs first, so buttons left out of the new list are removed. An empty list leaves
     * the group with no buttons and skips the insert.
     */
    suspend fun replaceButtonsForGroup(groupId: Long, buttons: List<PosGridButtonEntity>) {
        buttonDao.deleteByGroupId(groupId)
        if (buttons.isNotEmpty()) buttonDao.insertAll(buttons)
    }

    /**
     * A trimmed name is matched first, so "  Bar " finds an existing "Bar". If there is no match,
     * a new row is inserted with the current time as both id and timestamp, and an order index
     * taken from nextOrderIndex. The row is then read back by name, so the caller gets what was
     * actually stored. A blank name makes require throw IllegalArgumentException.
     */
    suspend fun ensureGroup(name: String): ItemGroupEntity {
        val cleanName = name.trim()
        require(cleanName.isNotBlank()) { "Naziv grupe je obavezan." }
        groupDao.findByName(cleanName)?.let { return it }
        val now = System.currentTimeMillis()
        groupDao.insert(
            ItemGroupEntity(
                id = now,
                name = cleanName,
                isVisible = true,
                orderIndex = groupDao.nextOrderIndex(),
                updatedAtEpochMillis = now
            )
        )
        return groupDao.findByName(cleanName) ?: throw IllegalArgumentException("Grupa nije sačuvana.")
    }

    suspend fun clear() {
        groupDao.clear()
        buttonDao.clear()
    }
}
