/*
 * Shows an invoice's fiscal data as labelled rows: IKOF, JIKR, fiscalization time and status, with
 * "-" standing in for any missing value. A message row appears only when the invoice carries an
 * error message, and its text is passed through FiscalUiMessageMapper first.
 */
package com.bit.bitfiskal.ui.invoice

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bit.bitfiskal.data.local.InvoiceEntity
import com.bit.bitfiskal.domain.model.InvoiceStatus
import com.bit.bitfiskal.util.FiscalUiMessageMapper

@Composable
fun ColumnScope.FiscalDataCardContent(invoice: InvoiceEntity, fiscalizedAtText: String?) {
    Column(Modifier.padding(12.dp)) {
        Text("Fiskalni podaci", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        FiscalRow("IKOF", invoice.ikof ?: "-")
        Spacer(Modifier.height(6.dp))
        FiscalRow("JIKR", invoice.jikr ?: "-")
        Spacer(Modifier.height(6.dp))
        // The caller passes the time as ready-made text, so this row does no formatting; null
        // shows "-".
        FiscalRow("Fiskalizovan", fiscalizedAtText ?: "-")
        Spacer(Modifier.height(6.dp))
        FiscalRow("Status", statusLabel(invoice.status))
        // A null, empty or whitespace-only error message adds neither the spacer nor the message
        // row. isOffline is true only for PENDING_FISCAL, so every other status maps the message
        // as a non-offline error.
        if (!invoice.fiscalErrorMessage.isNullOrBlank()) {
            Spacer(Modifier.height(6.dp))
            val friendly = FiscalUiMessageMapper.toUserMessage(
                rawMessage = invoice.fiscalErrorMessage,
                isOffline = invoice.status == InvoiceStatus.PENDING_FISCAL
            )
            FiscalRow("Poruka", friendly)
        }
    }
}
