/*
 * Renders a payment-method picker as a lazy list item: a light label, then one row of three
 * equal-width chips. Each chip reads the shared paymentMethods state for the current selection.
 * When clicked, it moves focus away and writes back a new list from togglePayment, and that write
 * recomposes all three chips.
 */
package com.bit.bitfiskal.ui.invoice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The caller owns paymentMethods; this class only reads it and replaces its whole value, never
 * changing the list in place.
 */
class PaymentMethodsItem(
    private val focusManager: FocusManager,
    private val paymentMethods: MutableState<List<String>>
) {
    @Composable
    fun LazyItemScope.Content() {
        Text(
            "Način plaćanja",
            style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Light)
        )
        Spacer(Modifier.height(4.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each chip has weight 1f, so the three split whatever row width is left after the two
            // 6 dp gaps.
            PaymentMultiChip(
                "CASH",
                "Got.",
                paymentMethods.value,
                Modifier.weight(1f),
                remember(focusManager, paymentMethods) {
                    {
                        // Clearing focus first takes focus off any focused field before the
                        // selection changes.
                        focusManager.clearFocus()
                        // The lambda is remembered per focusManager and paymentMethods, but it
                        // reads paymentMethods.value only when clicked. It therefore toggles
                        // against the latest selection, not the one from when it was created.
                        paymentMethods.value = togglePayment(paymentMethods.value, it)
                    }
                })
            PaymentMultiChip(
                "CARD",
                "Kart.",
                paymentMethods.value,
                Modifier.weight(1f),
                remember(focusManager, paymentMethods) {
                    {
                        focusManager.clearFocus()
                        paymentMethods.value = togglePayment(paymentMethods.value, it)
                    }
                })
            PaymentMultiChip(
                "TRANSFER",
                "Virman",
                paymentMethods.value,
                Modifier.weight(1f),
                remember(focusManager, paymentMethods) {
                    {
                        focusManager.clearFocus()
                        paymentMethods.value = togglePayment(paymentMethods.value, it)
                    }
                })
        }
    }
}
