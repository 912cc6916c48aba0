/*
 * Renders a full-width filled button in a lazy list that starts fiscalization of an existing
 * invoice through the view model. The enabled flag and the label both follow isFiscalizing on the
 * shared fiscalizing state, so the button turns disabled and shows its in-progress text together.
 */
package com.bit.bitfiskal.ui.invoice

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.bit.bitfiskal.data.local.InvoiceEntity
import com.bit.bitfiskal.presentation.InvoiceViewModel

internal class FiscalizeButtonItem(
    private val viewModel: InvoiceViewModel,
    private val invoice: InvoiceEntity,
    private val fiscalizing: State<Boolean>
) {
    @Composable
    fun LazyItemScope.Content() {
        val modifier = Modifier.fillMaxWidth()
        val enabled = !isFiscalizing(fiscalizing)
        // Cached per view model and invoice, so recomposition keeps the same click lambda.
        val onClick = remember(viewModel, invoice) {
            { viewModel.fiscalizeExistingInvoice(invoice) }
        }

        Button(
            onClick = onClick,
            modifier = modifier,
            enabled = enabled,
            content = {
                Text(
                    text = if (isFiscalizing(fiscalizing)) {
                        "Fiskalizacija u toku..."
                    } else {
                        "Fiskalizuj račun"
                    }
                )
            }
        )
    }
}
