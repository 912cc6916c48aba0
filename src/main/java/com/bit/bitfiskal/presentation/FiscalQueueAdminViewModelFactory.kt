/*
 * Creates FiscalQueueAdminViewModel for ViewModelProvider, passing in the repository and
 * application context held by the factory.
 */
package com.bit.bitfiskal.presentation

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.bit.bitfiskal.data.repository.FiscalQueueAdminRepository

class FiscalQueueAdminViewModelFactory(
    private val repository: FiscalQueueAdminRepository,
    private val appContext: Context
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts a supertype such as ViewModel, and the cast to T holds
        // because the created object is of that type.
        if (modelClass.isAssignableFrom(FiscalQueueAdminViewModel::class.java)) {
            return FiscalQueueAdminViewModel(repository, appContext) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
