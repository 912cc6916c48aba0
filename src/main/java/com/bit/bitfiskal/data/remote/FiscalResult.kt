/*
 * Outcome of one fiscal call: success flag, returned codes, message, and optional offline or error
 * details.
 */
package com.bit.bitfiskal.data.remote

data class FiscalResult(
    val success: Boolean,
    val ikof: String?,
    val jikr: String?,
    val message: String,
    val isOffline: Boolean = false,
    val errorCode: String? = null,
    val issueDateTime: String? = null
)
