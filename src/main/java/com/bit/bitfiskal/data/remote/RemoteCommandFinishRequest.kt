package com.bit.bitfiskal.data.remote

/**
 * Body za remote_command_finish.php
 */
data class RemoteCommandFinishRequest(
    val command_id: Long,
    val device_uuid: String,
    val status: String,
    val result_code: String? = null,
    val result_message: String? = null,
    /**
     * Opcioni strukturirani rezultat.
     */
    val result_json: Map<String, Any?>? = null
)
