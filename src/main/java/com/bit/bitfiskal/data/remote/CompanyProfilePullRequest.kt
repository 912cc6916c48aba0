/*
 * Asks for one company's profile and identifies the requesting device by its UUID.
 */
package com.bit.bitfiskal.data.remote

data class CompanyProfilePullRequest(
    val device_uuid: String,
    val company_id: Long
)
