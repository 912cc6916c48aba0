/*
 * Renders one row of the customer dropdown, looked up by index in a shared option list. Clicking
 * the row runs a CustomerSelectAction, which writes the option's name into the shared customer
 * state and closes the dropdown by clearing the expanded state.
 */
package com.bit.bitfiskal.ui.invoice

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Lazy list item content for one entry of the customer filter dropdown.
 * */
internal class CustomerItem(
    private val items: List<CustomerFilterOption>,
    private val customer: MutableState<String>,
    private val customerExpanded: MutableState<Boolean>
) {
    /**
     * Renders the customer's name and PIB; clicking selects the customer.
     * */
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must be within the bounds of items, or the list access throws.
        val option = items[index]
        // Keyed on the option and both states, so the same action is reused across recompositions
        // and is rebuilt only when one of those keys changes.
        val onSelect = remember(customer, option, customerExpanded) {
            CustomerSelectAction(option, customer, customerExpanded)
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onSelect)
                .padding(horizontal = 10.dp, vertical = 7.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            // Blank names are skipped, so a row may show only its PIB line.
            if (option.name.isNotBlank()) {
                Text(
                    text = option.name,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }

            // If both name and PIB are blank, the row shows only padding and the divider.
            if (option.pib.isNotBlank()) {
                Text(
                    text = "PIB: ${option.pib}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        // The divider sits outside the clickable Column, and every row, including the last, ends
        // with one.
        HorizontalDivider()
    }
}
