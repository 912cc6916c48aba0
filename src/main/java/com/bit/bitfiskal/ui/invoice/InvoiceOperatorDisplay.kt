/*
 * Builds the operator label for an invoice, preferring the stored operator record over the name
 * and code saved on the invoice.
 */
package com.bit.bitfiskal.ui.invoice

import com.bit.bitfiskal.App
import com.bit.bitfiskal.data.local.InvoiceEntity

internal suspend fun invoiceOperatorDisplay(
    invoice: InvoiceEntity,
    app: App,
): String? {
    // A missing or blank name returns null before any database lookup.
    val username = invoice.operatorName?.takeIf { it.isNotBlank() } ?: return null
    val operator = app.db.operatorDao().getOperatorByUsername(username)
    return when {
        // No matching record falls back to the invoice fields, e.g. "op1 (7)".
        operator == null -> {
            val code = invoice.operatorCode
            if (code != null) "$username ($code)" else username
        }
        // For example, fullName "Op One" and username "op1" give "Op One (op1)".
        operator.fullName.isNotBlank() -> "${operator.fullName} (${operator.username})"
        else -> operator.username
    }
}
