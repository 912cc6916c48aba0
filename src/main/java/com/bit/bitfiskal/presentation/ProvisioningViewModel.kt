/*
 * Runs ProvisioningBootstrapUseCase with a license key and device identity in viewModelScope and
 * publishes the BootstrapResult through result. result stays null until the first run finishes.
 * Any Exception from the use case becomes a failed result carrying the exception's message, or a
 * fixed fallback text when that message is null.
 */
package com.bit.bitfiskal.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.bit.bitfiskal.domain.BootstrapResult
import com.bit.bitfiskal.domain.ProvisioningBootstrapUseCase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Runs the activation and provisioning bootstrap and holds its last result.
 */
class ProvisioningViewModel(
    private val bootstrap: ProvisioningBootstrapUseCase
) : ViewModel() {

    private val _result = MutableStateFlow<BootstrapResult?>(null)
    val result: StateFlow<BootstrapResult?> = _result.asStateFlow()

    /**
     * Calls are not deduplicated: two quick calls launch two runs, and whichever finishes last
     * sets result.
     */
    fun run(licenseKey: String, deviceUuid: String, deviceName: String) {
        viewModelScope.launch {
            _result.value = try {
                bootstrap(licenseKey, deviceUuid, deviceName)
            } catch (e: Exception) {
                BootstrapResult(success = false, message = e.message ?: "Aktivacija licence nije uspjela.")
            }
        }
    }
}

class ProvisioningViewModelFactory(
    private val bootstrap: ProvisioningBootstrapUseCase
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(ProvisioningViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return ProvisioningViewModel(bootstrap) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
