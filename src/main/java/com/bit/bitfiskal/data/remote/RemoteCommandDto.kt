package com.bit.bitfiskal.data.remote

/**
 * Jedna daljinska komanda koja je dostupna za izvršenje.
 */
data class RemoteCommandDto(
    val id: Long,
    val type: String,
    /**
     * Payload je nestruktuirani JSON objekat.
     */
    val payload: Map<String, Any> = emptyMap(),
    val requested_at: String? = null,
    val expires_at: String? = null
)
