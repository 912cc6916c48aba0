/*
 * Carries one operator record from the remote master data; full_name and pin_code may be null.
 */
package com.bit.bitfiskal.data.remote

data class MasterOperatorDto(
    val id: Long,
    val username: String,
    val full_name: String?,
    val pin_code: String?,
    val is_active: Int,
    val updated_at_epoch_millis: Long
)
