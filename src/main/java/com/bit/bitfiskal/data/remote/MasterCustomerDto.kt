/*
 * Carries one customer record from the remote master data, stamped with its update time in epoch
 * milliseconds.
 */
package com.bit.bitfiskal.data.remote

/**
 * When not supplied, discount and due days default to zero and is_active to 1.
 */
data class MasterCustomerDto(
    val id: Long,
    val name: String,
    val pib: String?,
    val address: String?,
    val city: String?,
    val country: String?,
    val email: String?,
    val phone: String?,
    val discount_percent: Double? = 0.0,
    val payment_due_days: Int? = 0,
    val is_active: Int = 1,
    val updated_at_epoch_millis: Long
)
