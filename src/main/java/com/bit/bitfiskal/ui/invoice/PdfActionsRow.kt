/*
 * Builds a row of two text buttons that act on the PDF file held in shared state: one shares it,
 * the other prints it under a title carrying the invoice number. Both clicks then clear the shared
 * visibility flag, so the pending file has to be set before the row is shown.
 */
package com.bit.bitfiskal.ui.invoice

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import com.bit.bitfiskal.data.local.InvoiceEntity
import com.bit.bitfiskal.util.PdfPrint
import com.bit.bitfiskal.util.PdfShare
import java.io.File

internal class PdfActionsRow(
    private val context: Context,
    private val showPdfActions: MutableState<Boolean>,
    private val invoice: InvoiceEntity,
    private val pendingPdfFile: MutableState<File?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            TextButton(onClick = {
                pendingPdfFile.value?.let { PdfShare.share(context, it) }
                showPdfActions.value = false
            }) { Text("Pošalji") }
            TextButton(onClick = {
                pendingPdfFile.value?.let {
                    // The job title ends with the invoice number, e.g. number 42 gives "Fiskalni
                    // račun 42".
                    PdfPrint.print(
                        context,
                        it,
                        "Fiskalni ra\u010dun ${invoice.number}"
                    )
                }
                showPdfActions.value = false
            }) { Text("Ispis") }
        }
    }

}
