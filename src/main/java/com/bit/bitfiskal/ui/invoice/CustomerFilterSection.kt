/*
 * Renders a customer text field with a pop-up list of matching customers below it, backed by two
 * caller-owned states. Typing writes the raw text into customer and opens the list. Picking a row
 * writes that option's filterValue into customer and closes the list. The list appears only while
 * it is open and matchedCustomers is non-empty. matchedCustomers comes from the caller and is not
 * filtered here, so the caller must keep it in step with the typed text.
 */
package com.bit.bitfiskal.ui.invoice

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun CustomerFilterSection(
    matchedCustomers: List<CustomerFilterOption>,
    customer: MutableState<String>,
    customerExpanded: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Every edit sets customerExpanded to true, so a list closed by a selection opens again as
        // soon as the user changes the text.
        CompactEditField(
            label = "Kupac",
            value = customer.value,
            onValueChange = {
                customer.value = it
                customerExpanded.value = true
            },
            keyboardOptions = KeyboardOptions.Default,
            modifier = Modifier.fillMaxWidth()
        )

        // Suggestion list is only shown while typing and when there are matches
        if (customerExpanded.value && matchedCustomers.isNotEmpty()) {
            Spacer(modifier = Modifier.height(4.dp))
            // heightIn caps the pop-up at 150 dp. Longer match lists scroll inside the LazyColumn
            // instead of pushing the content below further down.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 150.dp),
                shape = MaterialTheme.shapes.small,
                color = MaterialTheme.colorScheme.surface,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
            ) {
                LazyColumn(modifier = Modifier.fillMaxWidth()) {
                    // Rows are keyed by position because no key is given, and each row shows
                    // option.display.
                    items(matchedCustomers) { option ->
                        Text(
                            text = option.display,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // The field receives filterValue, not display, so after a
                                    // selection the field text can differ from the row the user
                                    // tapped.
                                    customer.value = option.filterValue
                                    // Closing here hides the list until the next keystroke, even
                                    // though matchedCustomers may still be non-empty.
                                    customerExpanded.value = false
                                }
                                .padding(horizontal = 10.dp, vertical = 8.dp),
                            style = MaterialTheme.typography.bodySmall
                        )
                        // A divider follows every row, including the last one.
                        HorizontalDivider()
                    }
                }
            }
        }
    }
}
