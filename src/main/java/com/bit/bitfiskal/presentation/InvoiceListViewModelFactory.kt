/*
 * Creates InvoiceListViewModel for ViewModelProvider from the repository, fiscal service and
 * application context held by the factory.
 */
package com.bit.bitfiskal.presentation

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.bit.bitfiskal.data.remote.FiscalService
import com.bit.bitfiskal.data.repository.InvoiceRepository

class InvoiceListViewModelFactory(
    private val repository: InvoiceRepository,
    private val fiscalService: FiscalService,
    private val appContext: Context
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Only InvoiceListViewModel or one of its supertypes passes. Any other class ends in
        // IllegalArgumentException, whose message does not name the class.
        if (modelClass.isAssignableFrom(InvoiceListViewModel::class.java)) {
            return InvoiceListViewModel(repository, fiscalService, appContext) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
