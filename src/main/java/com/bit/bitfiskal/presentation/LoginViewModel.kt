/*
 * Drives the login screen. onUsername and onPassword copy input into a StateFlow of LoginUiState.
 * login checks that both fields are filled, records the trimmed user name in SessionManager, and
 * then calls onSuccess. A separate coroutine sends an initial cash deposit of zero through
 * FiscalService at the same time.
 */
package com.bit.bitfiskal.presentation

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.bit.bitfiskal.data.remote.FiscalService
import com.bit.bitfiskal.util.SessionManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LoginViewModel(
    app: Application,
    private val sepFiscalService: FiscalService,
) : AndroidViewModel(app) {

    private val session = SessionManager(app.applicationContext)

    private val _uiState = MutableStateFlow(LoginUiState())
    val uiState: StateFlow<LoginUiState> = _uiState

    fun onUsername(v: String) = _uiState.update { it.copy(username = v) }
    fun onPassword(v: String) = _uiState.update { it.copy(password = v) }

    fun login(onSuccess: () -> Unit) {
        // Only the user name is trimmed, and the password is kept exactly as typed. A password of
        // only spaces still fails the isBlank check below.
        val u = uiState.value.username.trim()
        val p = uiState.value.password

        if (u.isBlank() || p.isBlank()) {
            _uiState.update { it.copy(error = "Unesite korisnika i lozinku.") }
            return
        }

        // The steps run in order: set loading and clear any old error, pause, store the session,
        // clear loading, then call onSuccess.
        viewModelScope.launch {
            _uiState.update { it.copy(loading = true, error = null) }

            // short pause before completing the login
            delay(150)

            session.login(u)

            _uiState.update { it.copy(loading = false) }
            onSuccess()
        }

        // Send initial cash deposit (non-blocking)
        viewModelScope.launch {
            // This runs in its own coroutine, so the login coroutine above neither waits for it
            // nor is delayed by it. It is reached only after the blank check passes.
            sepFiscalService.sendInitialCashDeposit(0.0)
        }
    }
}
