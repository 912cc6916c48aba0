/*
 * Keeps the fiscal queue admin screen state in a single StateFlow. The init block merges five
 * repository flows into it: the item list and the pending, failed, terminal-failed and done
 * counts. Each action method sets isBusy, awaits one repository call, then writes back a result or
 * error message. Both paths replace the same _uiState. The combine path copies isBusy and message
 * from the current value, and the action paths use copy to keep the repository fields, so neither
 * overwrites what the other set.
 */
package com.bit.bitfiskal.presentation

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.bit.bitfiskal.data.repository.FiscalQueueAdminRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class FiscalQueueAdminViewModel(
    private val repository: FiscalQueueAdminRepository,
    private val appContext: Context
) : ViewModel() {

    /**
     * Private write target, holding the default FiscalQueueAdminUiState until the first combined
     * emission arrives.
     */
    private val _uiState = MutableStateFlow(FiscalQueueAdminUiState())
    val uiState: StateFlow<FiscalQueueAdminUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            // combine emits only after all five flows have emitted once, then again whenever any
            // of them changes, rebuilding the state from the latest value of each.
            combine(
                repository.observeAll(),
                repository.observePendingCount(),
                repository.observeFailedCount(),
                repository.observeTerminalFailedCount(),
                repository.observeDoneCount()
            ) { items, pending, failed, terminalFailed, done ->
                FiscalQueueAdminUiState(
                    items = items,
                    pendingCount = pending,
                    failedCount = failed,
                    terminalFailedCount = terminalFailed,
                    doneCount = done,
                    isBusy = _uiState.value.isBusy,
                    message = _uiState.value.message
                )
            }.collect { newState ->
                _uiState.value = newState
            }
        }
    }

    /**
     * Only message is reset to null so a shown result is not shown again; all other fields stay as
     * they are.
     */
    fun clearMessage() {
        _uiState.value = _uiState.value.copy(message = null)
    }

    fun retryInvoice(invoiceId: Long) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isBusy = true)

            try {
                // The returned count picks the message: above zero reports the invoice as back in
                // the retry queue, zero or less reports nothing to retry.
                val updated = repository.retryInvoice(appContext, invoiceId)
                _uiState.value = _uiState.value.copy(
                    isBusy = false,
                    message = if (updated > 0) {
                        "Račun #$invoiceId vraćen u retry queue."
                    } else {
                        "Nema stavke za retry za račun #$invoiceId."
                    }
                )
            } catch (e: Exception) {
                // Any exception still clears isBusy, so a failed call does not leave the screen
                // busy; the exception text goes into the message.
                _uiState.value = _uiState.value.copy(
                    isBusy = false,
                    message = "Greška pri retry: ${e.message}"
                )
            }
        }
    }

    fun retryAllFailed() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isBusy = true)

            try {
                // The count is shown as returned, zero included.
                val updated = repository.retryAllFailed(appContext)
                _uiState.value = _uiState.value.copy(
                    isBusy = false,
                    message = "Retry-ovano FAILED stavki: $updated"
                )
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    isBusy = false,
                    message = "Greška pri retry all failed: ${e.message}"
                )
            }
        }
    }

    fun retryAllTerminalFailed() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isBusy = true)

            try {
                val updated = repository.retryAllTerminalFailed(appContext)
                _uiState.value = _uiState.value.copy(
                    isBusy = false,
                    message = "Retry-ovano TERMINAL_FAILED stavki: $updated"
                )
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    isBusy = false,
                    message = "Greška pri retry all terminal: ${e.message}"
                )
            }
        }
    }

    fun clearDoneOlderThan(days: Int) {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isBusy = true)

            try {
                // 86_400_000 ms per day
                val olderThan = System.currentTimeMillis() - days * 86_400_000L
                // Removal is by that timestamp rather than a day count, and the returned count is
                // reported.
                val deleted = repository.clearOldDone(olderThan)
                _uiState.value = _uiState.value.copy(
                    isBusy = false,
                    message = "Obrisano DONE stavki: $deleted"
                )
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(
                    isBusy = false,
                    message = "Greška pri čišćenju DONE stavki: ${e.message}"
                )
            }
        }
    }
}
