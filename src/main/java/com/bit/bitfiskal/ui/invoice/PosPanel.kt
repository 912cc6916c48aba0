/*
 * Stacks the point-of-sale controls in one column: a group selector bar, an action bar for barcode
 * entry, quick add, discount and clearing the invoice, and then either an item grid or an empty
 * card. The panel keeps no state of its own. Every value comes in as a parameter and every user
 * action goes out through a callback to the caller.
 */
package com.bit.bitfiskal.ui.invoice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bit.bitfiskal.data.local.ItemEntity
import com.bit.bitfiskal.data.local.ItemGroupEntity
import com.bit.bitfiskal.data.local.PosGridButtonEntity

@Composable
fun PosPanel(
    groups: List<ItemGroupEntity>,
    selectedGroupId: Long,
    onGroupClick: (Long) -> Unit,
    buttons: List<PosGridButtonEntity>,
    idIndex: Map<Long, ItemEntity>,
    onGridItemClick: (ItemEntity, Double) -> Unit,
    barcodeBuffer: String,
    onBarcodeBufferChange: (String) -> Unit,
    onBarcodeSubmit: (String) -> Unit,
    onOpenQuickAdd: () -> Unit,
    onOpenDiscount: () -> Unit,
    onClearInvoice: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The padding is added after the caller's modifier, so it applies inside whatever size the
    // caller sets.
    Column(
        modifier = modifier.padding(6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        PosGroupBar(
            groups = groups,
            selectedGroupId = selectedGroupId,
            onGroupClick = onGroupClick,
            modifier = Modifier.fillMaxWidth()
        )

        // The barcode text is controlled by the caller, which must feed each onBarcodeBufferChange
        // value back into barcodeBuffer.
        PosActionBar(
            barcodeBuffer = barcodeBuffer,
            onBarcodeBufferChange = onBarcodeBufferChange,
            onBarcodeSubmit = onBarcodeSubmit,
            onOpenQuickAdd = onOpenQuickAdd,
            onOpenDiscount = onOpenDiscount,
            onClearInvoice = onClearInvoice,
            modifier = Modifier.fillMaxWidth()
        )

        // With no buttons for the selected group, an empty card still fills the remaining space,
        // so the layout keeps its shape.
        if (buttons.isEmpty()) {
            ElevatedCard(modifier = Modifier.fillMaxSize()) {
            }
        } else {
            // The grid uses idIndex to look up items for its buttons and forwards clicks to
            // onGridItemClick unchanged.
            PosItemGrid(
                buttons = buttons,
                idIndex = idIndex,
                modifier = Modifier.fillMaxSize(),
                onItemClick = onGridItemClick
            )
        }
    }
}
