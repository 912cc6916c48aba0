package com.bit.bitfiskal.data.remote

/**
 * Body za remote_command_start.php
 */
data class RemoteCommandStartRequest(
    val command_id: Long,
    val device_uuid: String
)
