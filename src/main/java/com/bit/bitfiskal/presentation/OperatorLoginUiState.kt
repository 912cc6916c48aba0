/*
 * Operator login result state: progress, success flag, operator name and message.
 */
package com.bit.bitfiskal.presentation

data class OperatorLoginUiState(
    val isLoading: Boolean = false,
    val isSuccess: Boolean = false,
    val operatorName: String? = null,
    val message: String? = null,
)
