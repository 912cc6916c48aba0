/*
 * Turns an operator's PIN or username into login UI state. Both public entry points go through one
 * private login routine. It rejects blank input, sets a loading state, then runs the given
 * repository lookup in viewModelScope. It then replaces the state with either success carrying the
 * operator's full name or the caller's not-found message. clearMessage only drops the message and
 * keeps the other fields. The factory builds the view model with its repository for
 * ViewModelProvider.
 */
package com.bit.bitfiskal.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.bit.bitfiskal.data.local.OperatorEntity
import com.bit.bitfiskal.data.repository.OperatorSessionRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Logs an operator in by PIN or by username against the operators table; a found active
 * operator becomes the session's current operator.
 */
class OperatorLoginViewModel(
    private val repository: OperatorSessionRepository
) : ViewModel() {

    /**
     * Each step of a login writes a brand-new OperatorLoginUiState rather than a copy, so loading,
     * success and message never carry over from an earlier attempt.
     */
    private val _uiState = MutableStateFlow(OperatorLoginUiState())
    val uiState: StateFlow<OperatorLoginUiState> = _uiState.asStateFlow()

    fun loginByPin(pin: String) = login(pin, "Unesite PIN.", "Pogrešan PIN ili neaktivan operater.") {
        repository.loginByPin(it)
    }

    fun loginByUsername(username: String) =
        login(username, "Unesite korisničko ime.", "Operater ne postoji ili nije aktivan.") {
            repository.loginByUsername(it)
        }

    fun clearMessage() {
        _uiState.value = _uiState.value.copy(message = null)
    }

    /**
     * find is a suspend lookup, so it only runs inside the launched coroutine. The input reaches
     * it untrimmed, though a whitespace-only value counts as blank and stops before loading
     * starts.
     */
    private fun login(
        input: String,
        blankMessage: String,
        notFoundMessage: String,
        find: suspend (String) -> OperatorEntity?
    ) {
        if (input.isBlank()) {
            _uiState.value = OperatorLoginUiState(message = blankMessage)
            return
        }
        _uiState.value = OperatorLoginUiState(isLoading = true)
        viewModelScope.launch {
            val operator = find(input)
            _uiState.value = if (operator != null) {
                OperatorLoginUiState(isSuccess = true, operatorName = operator.fullName)
            } else {
                OperatorLoginUiState(message = notFoundMessage)
            }
        }
    }
}

class OperatorLoginViewModelFactory(
    private val repository: OperatorSessionRepository
) : ViewModelProvider.Factory {

    /**
     * isAssignableFrom accepts OperatorLoginViewModel or any supertype of it; any other requested
     * class throws.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(OperatorLoginViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return OperatorLoginViewModel(repository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
