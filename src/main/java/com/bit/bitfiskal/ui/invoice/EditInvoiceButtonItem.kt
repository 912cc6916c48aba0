/*
 * Renders a full-width outlined button in a lazy list that hands the invoice to the caller's edit
 * callback. The button is disabled whenever isFiscalizing reports true for the shared fiscalizing
 * state.
 */
package com.bit.bitfiskal.ui.invoice

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.bit.bitfiskal.data.local.InvoiceEntity

internal class EditInvoiceButtonItem(
    private val onEditInvoiceClick: (InvoiceEntity) -> Unit,
    private val invoice: InvoiceEntity,
    private val fiscalizing: State<Boolean>
) {
    @Composable
    fun LazyItemScope.Content() {
        val modifier = Modifier.fillMaxWidth()
        val enabled = !isFiscalizing(fiscalizing)
        // Keyed on the callback and the invoice, so the same lambda is reused across
        // recompositions and is rebuilt only when one of them changes.
        val onClick = remember(onEditInvoiceClick, invoice) {
            { onEditInvoiceClick(invoice) }
        }

        OutlinedButton(
            onClick = onClick,
            modifier = modifier,
            enabled = enabled,
            content = { Text("Izmijeni račun") }
        )
    }
}
