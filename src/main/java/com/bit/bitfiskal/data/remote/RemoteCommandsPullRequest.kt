package com.bit.bitfiskal.data.remote

/**
 * Body koji šalje Android uređaj serveru kada traži listu komandi.
 */
data class RemoteCommandsPullRequest(
    val device_uuid: String,
    val company_id: Long
)
