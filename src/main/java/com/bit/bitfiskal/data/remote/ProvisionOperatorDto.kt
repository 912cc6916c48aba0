/*
 * Operator record with optional name and PIN; is_active defaults to 1.
 */
package com.bit.bitfiskal.data.remote

data class ProvisionOperatorDto(
    val id: Long,
    val username: String,
    val full_name: String? = null,
    val pin_code: String? = null,
    val is_active: Int = 1
)
