/*
 * Manages shifts through the DAO's notion of the open shift. openShift records the operator and
 * opening cash, and closeShift later updates that same row with the counted and expected cash. If
 * no shift is open, closeShift does nothing.
 */
package com.bit.bitfiskal.data.repository

import com.bit.bitfiskal.data.local.ShiftDao
import com.bit.bitfiskal.data.local.ShiftEntity
import kotlinx.coroutines.flow.Flow

class ShiftRepository(
    private val dao: ShiftDao,
) {
    fun observeOpenShift(): Flow<ShiftEntity?> = dao.observeOpenShift()
    fun observeAll(): Flow<List<ShiftEntity>> = dao.observeAll()

    suspend fun getOpenShift(): ShiftEntity? = dao.getOpenShift()

    /**
     * When a shift is already open, its id is returned and the new arguments are ignored, so a
     * repeated call does not insert a second open shift.
     */
    suspend fun openShift(
        operatorUsername: String,
        operatorFullName: String?,
        openingCash: Double,
    ): Long {
        val existing = dao.getOpenShift()
        if (existing != null) return existing.id

        return dao.insert(
            ShiftEntity(
                openedAtEpochMillis = System.currentTimeMillis(),
                operatorUsername = operatorUsername,
                operatorFullName = operatorFullName,
                openingCash = openingCash,
                status = ShiftEntity.OPEN,
            )
        )
    }

    /**
     * differenceCash is closing minus expected cash: 950.0 counted against 1000.0 expected stores
     * -50.0. A note that is blank after trimming is stored as null.
     */
    suspend fun closeShift(
        closingCash: Double,
        expectedCash: Double,
        note: String?,
    ) {
        val openShift = dao.getOpenShift() ?: return
        dao.update(
            openShift.copy(
                closedAtEpochMillis = System.currentTimeMillis(),
                closingCash = closingCash,
                expectedCash = expectedCash,
                differenceCash = closingCash - expectedCash,
                note = note?.trim()?.takeIf { it.isNotBlank() },
                status = ShiftEntity.CLOSED,
            )
        )
    }
}
