/*
 * Builds ShiftViewModel instances for ViewModelProvider from the shift and invoice repositories
 * and the context held by the factory. Any other requested class is rejected with an exception.
 */
package com.bit.bitfiskal.presentation

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.bit.bitfiskal.data.repository.InvoiceRepository
import com.bit.bitfiskal.data.repository.ShiftRepository

class ShiftViewModelFactory(
    private val shiftRepository: ShiftRepository,
    private val invoiceRepository: InvoiceRepository,
    private val appContext: Context
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // True when the requested class is ShiftViewModel or one of its supertypes, so the
        // unchecked cast to T below cannot fail.
        if (modelClass.isAssignableFrom(ShiftViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return ShiftViewModel(
                shiftRepository = shiftRepository,
                invoiceRepository = invoiceRepository,
                appContext = appContext
            ) as T
        }

        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
