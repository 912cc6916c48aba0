/*
 * Shows a dialog that builds one invoice line, either by tapping a catalogue entry or by typing a
 * name, quantity, price and VAT rate by hand. The name field is both the catalogue search query
 * and the manual item name, and the quantity field also sets the quantity of a tapped catalogue
 * entry. Both paths hand a finished InvoiceItem to onAdd, and adding never calls onDismiss.
 * Manual-entry failures are written into a shared error state that is shown under the fields, and
 * the VAT choices are limited by isVatRegistered.
 */
package com.bit.bitfiskal.ui.invoice

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bit.bitfiskal.data.local.ItemEntity
import com.bit.bitfiskal.domain.model.InvoiceItem
import com.bit.bitfiskal.util.FiscalTextSanitizer
import java.util.Locale

@Composable
fun AddItemDialog(
    masterItems: List<ItemEntity>,
    isVatRegistered: Boolean,
    onAdd: (InvoiceItem) -> Unit,
    onDismiss: () -> Unit
) {
    // This list feeds both the dropdown and the check in tryAddManual, so a business outside VAT
    // can only ever produce 0%.
    val allowedVatRates = if (isVatRegistered) listOf(0.0, 7.0, 15.0, 21.0) else listOf(0.0)

    var name by remember { mutableStateOf("") }
    var qty by remember { mutableStateOf("1") }
    var price by remember { mutableStateOf("") }
    // The default is always one of allowedVatRates (21.0 or 0.0), so an untouched dropdown passes
    // validation.
    var vatRate by remember { mutableStateOf(defaultVatRate(isVatRegistered)) }
    // The MutableState object is kept so that tryAddManual, a plain function, can write the
    // message; error is a delegated view of the same state.
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    var vatExpanded by remember { mutableStateOf(false) }

    // Search by name, SKU or code; without a query only the first entries are shown
    val filteredItems = remember(name, masterItems) {
        // The list is recomputed on every keystroke because the remember is keyed on name. For
        // example, the query "sok" matches a name "Sok jabuka" regardless of case. A null sku or
        // code compares as "== true" false, so it simply does not match.
        if (name.isBlank()) {
            masterItems.take(25)
        } else {
            // The query is trimmed so that typed surrounding spaces do not block matches; a blank
            // query was handled above with the 25-entry cap.
            val query = name.trim()
            masterItems.filter { entity ->
                entity.name.contains(query, ignoreCase = true) ||
                    entity.sku?.contains(query, ignoreCase = true) == true ||
                    entity.code?.contains(query, ignoreCase = true) == true
            }.take(50)
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Dodaj stavku") },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // The whole catalogue section is hidden when there are no master items; with items
                // but no matches, only the header and an empty list appear.
                if (masterItems.isNotEmpty()) {
                    Text(
                        "Artikli iz šifarnika",
                        style = MaterialTheme.typography.labelLarge
                    )
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 360.dp)
                    ) {
                        // Tapping a row adds that entity at once, using the current quantity text;
                        // the name text only filters and is never copied into the item.
                        items(filteredItems) { entity ->
                            val description = buildString {
                                // This builds a line such as "21% • kom • A100", leaving out unit
                                // and sku when they are null or blank.
                                append("${entity.vatRate.formatVatRate()}")
                                if (!entity.unit.isNullOrBlank()) {
                                    append(" • ${entity.unit}")
                                }
                                if (!entity.sku.isNullOrBlank()) {
                                    append(" • ${entity.sku}")
                                }
                            }

                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { addFromMaster(onAdd, qty, isVatRegistered, entity) }
                                    .padding(vertical = 6.dp)
                            ) {
                                Text(entity.name, style = MaterialTheme.typography.bodyMedium)
                                Text(description, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }

                    Spacer(modifier = Modifier.height(4.dp))
                    HorizontalDivider()
                    Spacer(modifier = Modifier.height(4.dp))
                }

                Text(
                    "Ručni unos stavke",
                    style = MaterialTheme.typography.labelLarge
                )

                // The sanitized text is always what gets stored. The error shows the sanitizer's
                // message only when it changed the input, and clears otherwise.
                CompactEditField(
                    label = "Naziv ili šifra",
                    value = name,
                    onValueChange = { raw ->
                        val sanitized = FiscalTextSanitizer.sanitize(raw)
                        name = sanitized
                        error = if (sanitized != raw) FiscalTextSanitizer.userMessage() else null
                    },
                    keyboardOptions = KeyboardOptions.Default,
                )

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Only digits, dots and commas survive, so a minus sign cannot be typed.
                    // "1.2.3" still passes this filter, but parseDecimal rejects it later.
                    CompactEditField(
                        label = "Kol.",
                        value = qty,
                        onValueChange = {
                            qty = it.filter { ch ->
                                ch.isDigit() || ch == '.' || ch == ','
                            }
                            error = null
                        },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.weight(1f)
                    )

                    CompactEditField(
                        label = "Cijena",
                        value = price,
                        onValueChange = {
                            price = it.filter { ch ->
                                ch.isDigit() || ch == '.' || ch == ','
                            }
                            error = null
                        },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.weight(1f)
                    )

                    // The Box anchors the DropdownMenu to the read-only PDV field so the menu
                    // opens beside it.
                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = Alignment.TopStart
                    ) {
                        CompactReadOnlyField(
                            label = "PDV",
                            value = vatRate.formatVatRate(),
                            onClick = { vatExpanded = true }
                        )

                        DropdownMenu(
                            expanded = vatExpanded,
                            onDismissRequest = { vatExpanded = false }
                        ) {
                            // Picking a rate also clears any earlier error, because the rate may
                            // have been the reason for it.
                            allowedVatRates.forEach { rate ->
                                DropdownMenuItem(
                                    text = { Text(rate.formatVatRate()) },
                                    onClick = {
                                        vatRate = rate
                                        vatExpanded = false
                                        error = null
                                    }
                                )
                            }
                        }
                    }
                }

                // error is a delegated property, so no smart cast applies and the value is read
                // again with !!.
                if (error != null) {
                    Text(
                        error!!,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    tryAddManual(
                        allowedVatRates,
                        onAdd,
                        qty = qty,
                        price = price,
                        vatRate = vatRate,
                        name = name,
                        error = errorState
                    )
                }
            ) {
                Text("Dodaj")
            }
        },
        dismissButton = {
            OutlinedButton(onClick = onDismiss) {
                Text("Zatvori")
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .widthIn(max = 520.dp)
    )
}

/**
 * 21.0 is the highest registered rate in allowedVatRates, and 0.0 is the only rate allowed outside
 * VAT.
 */
private fun defaultVatRate(isVatRegistered: Boolean): Double {
    return if (isVatRegistered) 21.0 else 0.0
}

/**
 * Comma and dot are both accepted as the decimal mark: " 1,5 " gives 1.5. Blank input or "1,000.5"
 * (which becomes "1.000.5") gives null.
 */
private fun parseDecimal(value: String): Double? {
    return value.trim().replace(',', '.').toDoubleOrNull()
}

/**
 * Whole rates print without decimals, so 21.0 gives "21%". Other rates use two decimals in the
 * device locale, so 5.5 gives "5.50%" or "5,50%".
 */
private fun Double.formatVatRate(): String {
    return if (this % 1.0 == 0.0) {
        "${this.toInt()}%"
    } else {
        "${"%.2f".format(Locale.getDefault(), this)}%"
    }
}

/**
 * Price, unit, code, id and itemType all come from the catalogue entity; only the quantity comes
 * from the dialog. For example, "2,5" gives 2.5, while "0", "" or "abc" give 1.0.
 */
private fun addFromMaster(
    onAdd: (InvoiceItem) -> Unit,
    qty: String,
    isVatRegistered: Boolean,
    entity: ItemEntity
) {
    // Invalid or non-positive quantities fall back to 1
    val quantity = parseDecimal(qty)?.takeIf { it > 0.0 } ?: 1.0

    onAdd(
        InvoiceItem(
            itemId = entity.id,
            name = entity.name,
            code = entity.code,
            quantity = quantity,
            unit = entity.unit,
            unitPrice = entity.unitPrice,
            // A business outside VAT may only use 0%, whatever rate the catalogue item holds.
            vatRate = if (isVatRegistered) entity.vatRate else 0.0,
            itemType = entity.itemType
        )
    )
}

/**
 * The checks run in order, and only the first failure's message is set before returning. On
 * success onAdd is called and the error state is left as it was. A price of 0 is accepted, while a
 * quantity of 0 is not.
 */
private fun tryAddManual(
    allowedVatRates: List<Double>,
    onAdd: (InvoiceItem) -> Unit,
    qty: String,
    price: String,
    vatRate: Double,
    name: String,
    error: MutableState<String?>
) {
    val quantity = parseDecimal(qty)
    val unitPrice = parseDecimal(price)

    when {
        name.isBlank() -> error.value = "Unesite naziv ili izaberite artikal."
        quantity == null || quantity <= 0.0 -> error.value = "Količina mora biti veća od 0."
        unitPrice == null || unitPrice < 0.0 -> error.value = "Cijena mora biti broj."
        // Exact Double comparison works here because vatRate is only ever assigned values taken
        // from allowedVatRates or defaultVatRate.
        vatRate !in allowedVatRates -> error.value = "Neispravna PDV stopa."
        else -> {
            // quantity and unitPrice are known non-null here because the earlier branches catch
            // null. The manual item carries no itemId, code or unit.
            onAdd(
                InvoiceItem(
                    name = name.trim(),
                    quantity = quantity,
                    unitPrice = unitPrice,
                    vatRate = vatRate
                )
            )
        }
    }
}

/**
 * This is a stateless labelled single-line input. The caller owns the value, so onValueChange must
 * write the new text back or the keystroke is lost. The modifier is applied to the outer Column,
 * which lets a caller pass Row weights.
 */
@Composable
internal fun CompactEditField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    keyboardOptions: KeyboardOptions,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .height(36.dp),
            shape = MaterialTheme.shapes.small,
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
        ) {
            // 8dp of vertical padding inside the fixed 36dp Surface leaves room for one bodyMedium
            // line.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                textStyle = MaterialTheme.typography.bodyMedium.copy(
                    color = MaterialTheme.colorScheme.onSurface
                ),
                keyboardOptions = keyboardOptions,
                singleLine = true
            )
        }
    }
}

/**
 * Has the same label and outlined 36dp box as CompactEditField, but shows fixed text and reports
 * taps through onClick. The dialog uses it as the trigger for the VAT dropdown.
 */
@Composable
internal fun CompactReadOnlyField(
    label: String,
    value: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .height(36.dp),
            shape = MaterialTheme.shapes.small,
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
        ) {
            // clickable comes before padding, so the whole 36dp box responds to taps, not just the
            // text area.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(36.dp)
                    .clickable(onClick = onClick)
                    .padding(horizontal = 10.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                // Long values are cut to one line with an ellipsis so the box height stays fixed.
                Text(
                    text = value,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
