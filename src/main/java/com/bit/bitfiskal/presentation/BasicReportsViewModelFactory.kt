/*
 * Builds BasicReportsViewModel around the given ReportRepository for a ViewModelProvider, and
 * rejects any other requested class with IllegalArgumentException.
 */
package com.bit.bitfiskal.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.bit.bitfiskal.data.repository.ReportRepository

class BasicReportsViewModelFactory(
    private val reportRepository: ReportRepository
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts a request for a supertype, such as ViewModel itself.
        if (modelClass.isAssignableFrom(BasicReportsViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return BasicReportsViewModel(reportRepository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
