/*
 * Holds a push result: a status, an optional message, and per-kind insert and update counts that
 * stay null when not supplied.
 */
package com.bit.bitfiskal.data.remote

data class SyncPushResponse(
    val status: String,
    val inserted_invoices: Int? = null,
    val updated_invoices: Int? = null,
    val inserted_movements: Int? = null,
    val updated_movements: Int? = null,
    val message: String? = null
)
