/*
 * Identifies the device and company for a full sync request.
 */
package com.bit.bitfiskal.data.remote

data class SyncFullRequest(
    val device_uuid: String,
    val company_id: Long
)
