/*
 * Carries one cash movement for sync; only movement_uuid lacks a default.
 */
package com.bit.bitfiskal.data.remote

data class SyncCashMovementDto(
    val movement_uuid: String,
    val created_at_epoch_millis: Long = 0L,
    val amount: Double = 0.0,
    val type: String? = null,
    val status: String? = null,
    val jikr: String? = null,
    val fiscal_error_message: String? = null
)
