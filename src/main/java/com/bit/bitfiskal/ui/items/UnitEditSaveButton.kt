/*
 * Save button for the unit editor that hands the current field values to onSave.
 */
package com.bit.bitfiskal.ui.items

import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.bit.bitfiskal.data.local.UnitOfMeasureEntity

@Composable
private fun UnitEditSaveButton(
    onSave: (Long?, String, String, Int, String?) -> Unit,
    initial: UnitOfMeasureEntity?,
    code: MutableState<String>,
    name: MutableState<String>,
    orderIndexText: MutableState<String>,
) {
    // A missing or non-positive id gives null, and unparsable order text gives 0. The last
    // argument is the code as it was before editing, or null when initial is null.
    Button(
        onClick = { onSave(initial?.id?.takeIf { it > 0 }, code.value, name.value, orderIndexText.value.toIntOrNull() ?: 0, initial?.code) },
    ) { UnitEditSaveLabel() }
}
