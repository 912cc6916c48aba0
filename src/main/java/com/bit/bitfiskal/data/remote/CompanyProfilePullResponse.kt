/*
 * Pull reply with a status; message and profile default to null when omitted.
 */
package com.bit.bitfiskal.data.remote

data class CompanyProfilePullResponse(
    val status: String,
    val message: String? = null,
    val profile: CompanyProfileDto? = null
)
