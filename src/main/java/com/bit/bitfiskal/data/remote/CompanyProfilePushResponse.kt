/*
 * Push reply with a status and an optional message that defaults to null.
 */
package com.bit.bitfiskal.data.remote

data class CompanyProfilePushResponse(
    val status: String,
    val message: String? = null
)
