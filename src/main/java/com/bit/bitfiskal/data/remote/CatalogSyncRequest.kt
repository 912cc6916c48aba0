/*
 * Pairs a device_uuid string with a Long company_id for a catalog sync.
 */
package com.bit.bitfiskal.data.remote

data class CatalogSyncRequest(
    val device_uuid: String,
    val company_id: Long
)
