/*
 * Outcome of a sync run: insert and update counts per record kind, nothing to sync, or an error
 * code.
 */
package com.bit.bitfiskal.sync

sealed class SyncResult {
    data class Success(
        val insertedInvoices: Int,
        val updatedInvoices: Int,
        val insertedMovements: Int,
        val updatedMovements: Int
    ) : SyncResult()

    object NothingToSync : SyncResult()

    data class Error(
        val code: String,
        val message: String?
    ) : SyncResult()
}
