/*
 * Builds a CompanyProfileViewModel from the repository and sync manager given to the factory, so
 * the ViewModel provider can create it with those dependencies.
 */
package com.bit.bitfiskal.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.bit.bitfiskal.data.repository.CompanyProfileRepository
import com.bit.bitfiskal.sync.CompanyProfileSyncManager

class CompanyProfileViewModelFactory(
    private val repository: CompanyProfileRepository,
    private val syncManager: CompanyProfileSyncManager
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(CompanyProfileViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return CompanyProfileViewModel(repository, syncManager) as T
        }
        // A requested class that CompanyProfileViewModel cannot be assigned to fails here rather
        // than returning an object of the wrong type.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
