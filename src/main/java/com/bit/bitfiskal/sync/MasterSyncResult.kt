/*
 * Models a master-data sync outcome as one of three cases: per-entity record counts, an error code
 * with an optional message, or Empty.
 */
package com.bit.bitfiskal.sync

sealed class MasterSyncResult {
    data class Success(
        val itemsCount: Int,
        val customersCount: Int,
        val operatorsCount: Int,
        val groupsCount: Int,
        val gridButtonsCount: Int
    ) : MasterSyncResult()

    data class Error(
        val code: String,
        val message: String?
    ) : MasterSyncResult()

    object Empty : MasterSyncResult()
}
