/*
 * Reply to a heartbeat, where is_app_enabled defaults to true when not set.
 */
package com.bit.bitfiskal.data.remote

data class DeviceHeartbeatResponse(
    val status: String,
    val message: String? = null,
    val is_app_enabled: Boolean = true
)
