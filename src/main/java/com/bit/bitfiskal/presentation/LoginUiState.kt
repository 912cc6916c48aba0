/*
 * Immutable login form state: entered credentials, a loading flag and an optional error message.
 */
package com.bit.bitfiskal.presentation

data class LoginUiState(
    val username: String = "",
    val password: String = "",
    val loading: Boolean = false,
    val error: String? = null
)
