/*
 * Request body for activateLicense; device_name may be left null.
 */
package com.bit.bitfiskal.data.remote

data class LicenseActivateRequest(
    val license_key: String,
    val device_uuid: String,
    val device_name: String? = null
)
