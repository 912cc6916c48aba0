/*
 * Describes one device's heartbeat report: its identity, company, app and Android versions,
 * license and sync status, and queue counts split by outcome.
 */
package com.bit.bitfiskal.data.remote

/**
 * The four queue counts are required non-null Ints, while the sync timestamps and diagnostics map
 * default to null.
 */
data class DeviceHeartbeatRequest(
    val device_uuid: String,
    val company_id: Long,
    val app_version: String?,
    val android_version: String?,
    val license_status: String?,
    val sync_status: String?,
    val queue_pending_count: Int,
    val queue_failed_count: Int,
    val queue_terminal_failed_count: Int,
    val queue_done_count: Int,
    val last_master_sync_at: String? = null,
    val last_push_sync_at: String? = null,
    val diagnostics_json: Map<String, Any?>? = null
)
