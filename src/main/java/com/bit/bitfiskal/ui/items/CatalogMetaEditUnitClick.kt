/*
 * Starts editing a unit by recording it in the caller's editingUnit state and raising
 * showUnitDialog so the dialog can appear.
 */
package com.bit.bitfiskal.ui.items

import androidx.compose.runtime.MutableState

import com.bit.bitfiskal.data.local.UnitOfMeasureEntity

internal fun CatalogMetaEditUnitClick(
    unit: UnitOfMeasureEntity,
    editingUnit: MutableState<UnitOfMeasureEntity?>,
    showUnitDialog: MutableState<Boolean>,
) {
    editingUnit.value = unit
    showUnitDialog.value = true
}
