/*
 * Request body for a master sync, naming the device and company.
 */
package com.bit.bitfiskal.data.remote

data class MasterSyncRequest(
    val device_uuid: String,
    val company_id: Long
)
