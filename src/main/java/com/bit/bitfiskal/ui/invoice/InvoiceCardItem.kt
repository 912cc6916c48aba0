/*
 * Wraps the invoice details in a full-width Material card as one lazy-list row. It passes the
 * invoice and a preformatted fiscalization-time string to invoiceCardContent.
 */
package com.bit.bitfiskal.ui.invoice

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.bit.bitfiskal.data.local.InvoiceEntity

internal class InvoiceCardItem(
    private val invoice: InvoiceEntity,
    private val fiscalizedAtText: String
) {
    @Composable
    fun LazyItemScope.Content() {
        Card(
            modifier = Modifier.fillMaxWidth(),
            content = {
                invoiceCardContent(invoice, fiscalizedAtText)
            }
        )
    }
}
