/*
 * Requests provisioning for a device by license key, with an optional provision_version.
 */
package com.bit.bitfiskal.data.remote

data class DeviceProvisionRequest(
    val license_key: String,
    val device_uuid: String,
    val provision_version: Long? = null
)
