package com.bit.bitfiskal.ui.invoice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.dp

/**
 * Lazy item of the invoice filter dialog showing the "from" and "to" date fields
 * side by side, followed by the date validation error if there is one.
 * */
class DateFilterItem(
    private val fromText: String,
    private val focusManager: FocusManager,
    private val showFromDatePicker: MutableState<Boolean>,
    private val toText: String,
    private val showToDatePicker: MutableState<Boolean>,
    private val dateError: MutableState<String?>
) {
    /** Renders the date fields row and the optional error text. */
    @Composable
    fun LazyItemScope.Content() = Column {Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Start date; clicking it opens the "from" date picker
        CompactReadOnlyField(
            label = "Datum od",
            value = fromText,
            onClick = {
                focusManager.clearFocus()
                showFromDatePicker.value = true
            },
            modifier = Modifier.weight(1f)
        )

        // End date; clicking it opens the "to" date picker
        CompactReadOnlyField(
            label = "Datum do",
            value = toText,
            onClick = {
                focusManager.clearFocus()
                showToDatePicker.value = true
            },
            modifier = Modifier.weight(1f)
        )
    }

        // Validation error message
        if (dateError.value != null) {
            // Shown only while dateError holds a message, so the spacer and text appear or
            // disappear together and leave no gap when the dates are valid. The error is read from
            // shared state, so whoever validates the dates controls this line; setting it back to
            // null hides it. The 4.dp spacer matches the gap between the two date fields.
            Spacer(modifier = Modifier.height(4.dp))
            // The elvis fallback only satisfies the nullable type, since the check above already
            // ruled out null.
            Text(
                text = dateError.value ?: "",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error
            )
        }
    }
}
