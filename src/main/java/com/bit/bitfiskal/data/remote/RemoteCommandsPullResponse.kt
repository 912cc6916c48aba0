package com.bit.bitfiskal.data.remote

/**
 * Odgovor kada se poziva remote_commands_pull.php.
 */
data class RemoteCommandsPullResponse(
    val status: String,
    val message: String? = null,
    val is_app_enabled: Boolean = true,
    val commands: List<RemoteCommandDto> = emptyList()
)
