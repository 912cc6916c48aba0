/*
 * Result of a catalog push: per-kind insert and update counts on success, a code with an optional
 * message on failure, or Empty.
 */
package com.bit.bitfiskal.sync

sealed class CatalogPushResult {
    data class Success(
        val insertedItems: Int,
        val updatedItems: Int,
        val insertedCustomers: Int,
        val updatedCustomers: Int,
        val insertedGroups: Int,
        val updatedGroups: Int,
        val insertedUnits: Int,
        val updatedUnits: Int
    ) : CatalogPushResult()

    data class Error(val code: String, val message: String?) : CatalogPushResult()

    object Empty : CatalogPushResult()
}
