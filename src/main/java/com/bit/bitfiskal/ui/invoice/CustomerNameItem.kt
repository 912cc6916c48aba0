/*
 * Renders one lazy-list row with the invoice's customer name as large body text.
 */
package com.bit.bitfiskal.ui.invoice

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.bit.bitfiskal.data.local.InvoiceEntity

internal class CustomerNameItem(
    private val invoice: InvoiceEntity
) {
    @Composable
    fun LazyItemScope.Content() {
        Text(
            text = "Kupac: ${invoice.customerName ?: "Fizičko lice"}",
            style = MaterialTheme.typography.bodyLarge
        )
    }
}
