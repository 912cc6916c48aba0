/*
 * Renders the invoice number filter field, which accepts only digits.
 */
package com.bit.bitfiskal.ui.invoice

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType

@Composable
internal fun InvoiceNumberFilterItem(
    invoiceNumber: MutableState<String>
) {
    // The input is filtered on every change because the number keyboard is only a hint. Pasted
    // text such as "12-3a" is stored as "123".
    CompactEditField(
        label = "Broj računa",
        value = invoiceNumber.value,
        onValueChange = { raw -> invoiceNumber.value = raw.filter(Char::isDigit) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        modifier = Modifier.fillMaxWidth()
    )
}
