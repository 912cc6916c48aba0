/*
 * Builds ItemViewModel for ViewModelProvider from the item, point-of-sale and company profile
 * repositories and the unit-of-measure DAO passed to it. Each call to create returns a new
 * instance that shares these same dependencies.
 */
package com.bit.bitfiskal.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.bit.bitfiskal.data.local.UnitOfMeasureDao
import com.bit.bitfiskal.data.repository.CompanyProfileRepository
import com.bit.bitfiskal.data.repository.ItemRepository
import com.bit.bitfiskal.data.repository.PosRepository

class ItemViewModelFactory(
    private val itemRepository: ItemRepository,
    private val unitOfMeasureDao: UnitOfMeasureDao,
    private val posRepository: PosRepository,
    private val companyProfileRepository: CompanyProfileRepository,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Any class that ItemViewModel cannot be assigned to is rejected, so the cast below is
        // reached only for ItemViewModel or one of its supertypes.
        if (!modelClass.isAssignableFrom(ItemViewModel::class.java)) {
            throw IllegalArgumentException("Unknown ViewModel class")
        }

        // The cast is unchecked because generics are erased at runtime; the assignability check
        // above keeps it from failing.
        @Suppress("UNCHECKED_CAST")
        return ItemViewModel(
            itemRepository = itemRepository,
            posRepository = posRepository,
            companyProfileRepository = companyProfileRepository,
            unitOfMeasureDao = unitOfMeasureDao,
        ) as T
    }
}
