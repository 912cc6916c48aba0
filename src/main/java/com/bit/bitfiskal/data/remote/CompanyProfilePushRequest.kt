/*
 * Sends one company's full profile, tagged with the sending device's UUID.
 */
package com.bit.bitfiskal.data.remote

data class CompanyProfilePushRequest(
    val device_uuid: String,
    val company_id: Long,
    val profile: CompanyProfileDto
)
