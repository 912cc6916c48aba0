/*
 * Renders one lazy-list row with the operator name as large body text.
 */
package com.bit.bitfiskal.ui.invoice

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.bit.bitfiskal.data.local.InvoiceEntity

internal class OperatorNameItem(
    private val invoice: InvoiceEntity
) {
    @Composable
    fun LazyItemScope.Content() {
        Text(
            text = "Operater: ${invoice.operatorName ?: "-"}",
            style = MaterialTheme.typography.bodyLarge
        )
    }
}
