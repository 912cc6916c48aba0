/*
 * Request body that pairs a license key with the device UUID.
 */
package com.bit.bitfiskal.data.remote

data class LicenseRefreshRequest(
    val license_key: String,
    val device_uuid: String
)
