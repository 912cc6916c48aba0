/*
 * Renders one lazy-list row with the invoice's payment method as large body text.
 */
package com.bit.bitfiskal.ui.invoice

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.bit.bitfiskal.data.local.InvoiceEntity

internal class PaymentMethodItem(
    private val invoice: InvoiceEntity
) {
    @Composable
    fun LazyItemScope.Content() {
        // paymentMethodLabel turns the raw paymentMethod value into display text before it is
        // placed after the label.
        Text(
            text = "Način plaćanja: ${paymentMethodLabel(invoice.paymentMethod)}",
            style = MaterialTheme.typography.bodyLarge
        )
    }
}
