/*
 * Shows a "Status" label and two rows of filter chips inside a lazy list item. One chip stands for
 * every invoice status, plus an "all" chip whose status is null. Each chip reads the shared
 * MutableState to mark the current choice. A click clears focus and then writes the chip's value
 * back into that state. The caller owns the state and reads it to filter its invoices.
 */
package com.bit.bitfiskal.ui.invoice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.bit.bitfiskal.domain.model.InvoiceStatus

/**
 * Both fields come from the caller; a null value in state means no status filter is applied, which
 * is what the "Svi" chip selects.
 */
class InvoiceStatusFilterItem (
    private val focusManager: FocusManager,
    private val state: MutableState<InvoiceStatus?>
)
{
    @Composable
    operator fun invoke(itemScope: LazyItemScope) = with(receiver = itemScope) {
        Text(
            text = "Status",
            style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Light)
        )
        // Leaves a small fixed gap between the label and the chip grid.
        Spacer(modifier = Modifier.height(height = 4.dp))
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.spacedBy(space = 6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Each of the three chips in this row has weight 1f, so each takes a third of the
            // row's width.
            Row(
                horizontalArrangement = Arrangement.spacedBy(space = 6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The null status makes this the "all" chip, and every chip gets the same current
                // selection to compare against its own status.
                StatusChipFilter(
                    status = null,
                    label = "Svi",
                    selectedStatus = state.value,
                    modifier = Modifier.weight(weight = 1f)
                ) {
                    // Focus is cleared before the write so any focused input gives up focus when
                    // the filter changes.
                    focusManager.clearFocus()
                    state.value = it
                }
                StatusChipFilter(
                    status = InvoiceStatus.FISCALIZED,
                    label = "Fisk.",
                    selectedStatus = state.value,
                    modifier = Modifier.weight(weight = 1f)
                ) {
                    focusManager.clearFocus()
                    state.value = it
                }
                StatusChipFilter(
                    status = InvoiceStatus.PENDING_FISCAL,
                    label = "Offline",
                    selectedStatus = state.value,
                    modifier = Modifier.weight(weight = 1f)
                ) {
                    focusManager.clearFocus()
                    state.value = it
                }
            }
            // This row has only two chips, and the weighted spacer below it takes the third share.
            Row(
                horizontalArrangement = Arrangement.spacedBy(space = 6.dp),
                verticalAlignment = Alignment.Top
            ) {
                StatusChipFilter(
                    status = InvoiceStatus.FISCAL_FAILED,
                    label = "Greška",
                    selectedStatus = state.value,
                    modifier = Modifier.weight(weight = 1f)
                ) {
                    focusManager.clearFocus()
                    state.value = it
                }
                StatusChipFilter(
                    status = InvoiceStatus.CORRECTED,
                    label = "Korig.",
                    selectedStatus = state.value,
                    modifier = Modifier.weight(weight = 1f)
                ) {
                    focusManager.clearFocus()
                    state.value = it
                }
                // Empty slot keeps the chips of this row as wide as the ones above
                Spacer(modifier = Modifier.weight(weight = 1f))
            }
        }
    }
}
