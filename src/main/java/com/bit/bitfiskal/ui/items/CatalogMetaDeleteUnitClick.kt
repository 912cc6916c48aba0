/*
 * Forwards a unit delete click to the view model, passing only the unit's id.
 */
package com.bit.bitfiskal.ui.items

import com.bit.bitfiskal.data.local.UnitOfMeasureEntity
import com.bit.bitfiskal.presentation.CatalogMetaViewModel

internal fun CatalogMetaDeleteUnitClick(viewModel: CatalogMetaViewModel, unit: UnitOfMeasureEntity) {
    viewModel.deleteUnit(unit.id)
}
