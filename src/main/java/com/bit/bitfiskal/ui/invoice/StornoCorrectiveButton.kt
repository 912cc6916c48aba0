/*
 * A confirm button for the corrective dialog: on click it hides the dialog, then asks the view
 * model for a full storno corrective invoice of the held invoice.
 */
package com.bit.bitfiskal.ui.invoice

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.bit.bitfiskal.data.local.InvoiceEntity
import com.bit.bitfiskal.presentation.InvoiceViewModel

internal class StornoCorrectiveButton(
    private val showCorrectiveDialog: MutableState<Boolean>,
    private val viewModel: InvoiceViewModel,
    private val invoice: InvoiceEntity,
    private val correctiveReason: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The reason is read at click time, and blank or whitespace-only text is sent as null,
        // e.g. "  " becomes null.
        TextButton(onClick = {
            showCorrectiveDialog.value = false
            viewModel.createFullStornoCorrectiveInvoice(
                invoice,
                correctiveReason.value.ifBlank { null }
            )
        }) { Text("Kreiraj i izdaj") }
    }

}
