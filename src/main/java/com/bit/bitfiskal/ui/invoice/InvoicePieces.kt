/*
 * Holds the shared pieces of the invoice screens: formatting helpers, the invoice card body and
 * line row, filter chips, the thermal receipt preview, the POS item grid and bottom sheet, the
 * discount dialog, and the editable invoice body with its customer picker. These pieces hold no
 * invoice data of their own: each takes values and callbacks from the caller, and edits go back
 * through those callbacks or, in MobilePosSheet, through InvoiceViewModel. money and
 * paymentMethodLabel are shared so that amounts and payment names read the same on every screen.
 */
package com.bit.bitfiskal.ui.invoice

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.bit.bitfiskal.data.local.CustomerEntity
import com.bit.bitfiskal.data.local.InvoiceEntity
import com.bit.bitfiskal.data.local.ItemEntity
import com.bit.bitfiskal.data.local.ItemGroupEntity
import com.bit.bitfiskal.data.local.PosGridButtonEntity
import com.bit.bitfiskal.domain.model.InvoiceItem
import com.bit.bitfiskal.domain.model.InvoiceStatus
import com.bit.bitfiskal.presentation.InvoiceViewModel
import java.util.Locale

// Pieces of the sales screen, the invoice list and the invoice details.

internal fun money(value: Double): String = String.format(Locale.US, "%.2f", value)

/**
 * The label takes 35% of the row width and the value 65%, so stacked rows line up as two columns
 * whatever the label length.
 */
@Composable
fun FiscalRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth()) {
        Text(label, modifier = Modifier.weight(0.35f), fontWeight = FontWeight.SemiBold)
        Text(value, modifier = Modifier.weight(0.65f))
    }
}

/**
 * The when covers every InvoiceStatus without an else, so a new status stops this from compiling
 * until it gets a label.
 */
fun statusLabel(status: InvoiceStatus): String = when (status) {
    InvoiceStatus.DRAFT -> "Nacrt"
    InvoiceStatus.PENDING_FISCAL -> "Čeka fiskalizaciju"
    InvoiceStatus.FISCALIZED -> "Fiskalizovan"
    InvoiceStatus.FISCAL_FAILED -> "Greška fiskalizacije"
    InvoiceStatus.CORRECTED -> "Korigovan"
}

/**
 * Uppercasing with Locale.ROOT makes matching case-insensitive, so "cash" and "Cash" both give
 * Gotovina. TRANSFER and ACCOUNT share one label, and an unknown method is shown exactly as given.
 */
fun paymentMethodLabel(method: String): String = when (method.uppercase(Locale.ROOT)) {
    "CASH" -> "Gotovina"
    "CARD" -> "Kartica"
    "TRANSFER", "ACCOUNT" -> "Virman"
    "ADVANCE" -> "Avans"
    else -> method
}

/**
 * When called during composition, the read makes the caller recompose whenever the flag changes.
 */
internal fun isFiscalizing(state: State<Boolean>): Boolean = state.value

/** The body of one invoice card in the list. */
@Composable
internal fun ColumnScope.invoiceCardContent(invoice: InvoiceEntity, fiscalizedAtText: String) {
    Row(Modifier.fillMaxWidth()) {
        // Only invoiceType CORRECTIVE, the same value the list screen filters on, gets the
        // Korektivni prefix; any other type shows as Račun.
        Text(
            (if (invoice.invoiceType == "CORRECTIVE") "Korektivni " else "Račun ") + "br. ${invoice.number}",
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f)
        )
        // Through money, the total always shows two decimals with a dot, followed by the euro
        // sign.
        Text("${money(invoice.totalAmount)} €", fontWeight = FontWeight.SemiBold)
    }
    // listOfNotNull drops a null customer name, so an invoice without a customer shows only the
    // payment label, e.g. "Kartica" instead of "Abc · Kartica".
    Text(listOfNotNull(invoice.customerName, paymentMethodLabel(invoice.paymentMethod)).joinToString(" · "))
    // The fiscalization text arrives already formatted from the caller.
    Text("${statusLabel(invoice.status)} · $fiscalizedAtText", style = MaterialTheme.typography.bodySmall)
}

@Composable
fun InvoiceItemRow(item: InvoiceItem) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text("${item.name} × ${item.quantity}", modifier = Modifier.weight(1f))
        // The discount shows only when it is positive: 10.0 shows "-10.00%" before the total, and
        // zero or a negative value shows nothing.
        if (item.discountPercent > 0.0) Text("-${money(item.discountPercent)}%  ")
        Text(money(item.total))
    }
}

/**
 * A null status stands for the all-statuses chip. It is selected when selectedStatus is also null,
 * and clicking it passes null back.
 */
@Composable
fun StatusChipFilter(
    status: InvoiceStatus?,
    label: String,
    selectedStatus: InvoiceStatus?,
    modifier: Modifier = Modifier,
    onClick: (InvoiceStatus?) -> Unit
) {
    FilterChip(selected = status == selectedStatus, onClick = { onClick(status) }, label = { Text(label) }, modifier = modifier)
}

@Composable
fun PaymentMultiChip(key: String, label: String, selected: List<String>, modifier: Modifier = Modifier, onClick: (String) -> Unit) {
    // Selection means membership in the list, so several chips can be on at once. The click passes
    // only the key, and the caller builds the new list, e.g. with togglePayment.
    FilterChip(selected = key in selected, onClick = { onClick(key) }, label = { Text(label) }, modifier = modifier)
}

/**
 * Returns a new list and leaves selected as it is. Minus removes the first occurrence and plus
 * appends at the end, so toggling CARD on [CASH] gives [CASH, CARD], and toggling it again gives
 * [CASH].
 */
fun togglePayment(selected: List<String>, key: String): List<String> =
    if (key in selected) selected - key else selected + key

/** The receipt text as the thermal printer lays it out. */
@Composable
internal fun ThermalPreviewContent(
    paperWidth: String,
    previewHeight: Dp,
    previewFontSize: TextUnit,
    previewLineHeight: TextUnit,
    thermalPreviewText: MutableState<String>,
    showThermalPreview: MutableState<Boolean>
) {
    Column(Modifier.padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Pregled ($paperWidth mm)", modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            // Closing only clears the shared flag; the caller decides what to draw once it is
            // false.
            TextButton(onClick = { showThermalPreview.value = false }) { Text("Zatvori") }
        }
        // The whole text is one item in a fixed-height LazyColumn, so a long receipt scrolls
        // within previewHeight instead of growing the panel.
        LazyColumn(Modifier.height(previewHeight)) {
            item {
                // Every [[B]] marker is removed before display, so the preview shows plain
                // monospaced text.
                Text(
                    thermalPreviewText.value.replace("[[B]]", ""),
                    fontFamily = FontFamily.Monospace,
                    fontSize = previewFontSize,
                    lineHeight = previewLineHeight
                )
            }
        }
    }
}

// ------------------------------------------------------------------ sales screen slots

@Composable
internal fun InvoiceTitle() = Text("Novi račun")

@Composable
internal fun BackNavigationIcon(onBack: () -> Unit) =
    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Nazad") }

@Composable
internal fun GoToListAction(onGoToList: () -> Unit) =
    IconButton(onClick = onGoToList) { Icon(Icons.AutoMirrored.Filled.List, contentDescription = "Lista računa") }

@Composable
internal fun PriceDialogTitle() = Text("Cijena stavke")

@Composable
internal fun PriceLabel(item: InvoiceItem) = Text("Cijena za ${item.name}")

@Composable
internal fun SaveButtonLabel() = Text("Sačuvaj")

@Composable
internal fun CancelButtonLabel() = Text("Odustani")

/** The grid of item buttons; a tap adds one piece of the item. */
@Composable
fun PosItemGrid(
    buttons: List<PosGridButtonEntity>,
    idIndex: Map<Long, ItemEntity>,
    modifier: Modifier = Modifier,
    onItemClick: (ItemEntity, Double) -> Unit
) {
    // Adaptive cells fit as many columns of at least 110 dp as the width allows. A 360 dp wide
    // grid gets three columns, because 3×110 plus 2×6 spacing is 342, while four would need 458.
    LazyVerticalGrid(columns = GridCells.Adaptive(110.dp), modifier = modifier, verticalArrangement = Arrangement.spacedBy(6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Buttons whose itemId is not in idIndex are dropped first, so getValue below always finds
        // its item. The key joins group and item id, so an item may appear at most once per group
        // in buttons.
        items(buttons.filter { idIndex.containsKey(it.itemId) }, key = { "${it.groupId}_${it.itemId}" }) { button ->
            val item = idIndex.getValue(button.itemId)
            // colorArgb is used as an ARGB colour; without it the card takes the theme's
            // primaryContainer.
            val color = button.colorArgb?.let { Color(it) } ?: MaterialTheme.colorScheme.primaryContainer
            // A tap always adds quantity 1.0.
            Card(
                modifier = Modifier.height(72.dp).clickable { onItemClick(item, 1.0) },
                colors = CardDefaults.cardColors(containerColor = color)
            ) {
                Column(Modifier.padding(8.dp)) {
                    // The icon is drawn only when iconFor returns one; otherwise the card shows
                    // text only.
                    PosIconRegistry.iconFor(button.iconName)?.let { Icon(it, contentDescription = null) }
                    Text(item.name, fontWeight = FontWeight.SemiBold)
                    Text(money(item.unitPrice))
                }
            }
        }
    }
}

/** The POS panel on a narrow screen, in the bottom sheet. */
@Composable
internal fun MobilePosSheet(
    viewModel: InvoiceViewModel,
    posGroups: List<ItemGroupEntity>,
    selectedGroupId: Long,
    posButtons: List<PosGridButtonEntity>,
    idIndex: Map<Long, ItemEntity>,
    showMobilePosPanel: MutableState<Boolean>,
    barcodeBuffer: String,
    snackHostState: SnackbarHostState,
    showAddDialog: MutableState<Boolean>,
    showDiscountDialog: MutableState<Boolean>
) {
    // The barcode text is local to the sheet. It starts from barcodeBuffer and starts over
    // whenever that parameter changes, and typing does not write back to the caller.
    var buffer by remember(barcodeBuffer) { mutableStateOf(barcodeBuffer) }
    // A barcode submit goes to addByBarcode and then empties the local buffer. Quick add and
    // discount both close the sheet before raising the caller's dialog flag.
    PosPanel(
        groups = posGroups,
        selectedGroupId = selectedGroupId,
        onGroupClick = viewModel::selectGroup,
        buttons = posButtons,
        idIndex = idIndex,
        onGridItemClick = { item, qty -> viewModel.addItemFromMaster(item, qty) },
        barcodeBuffer = buffer,
        onBarcodeBufferChange = { buffer = it },
        onBarcodeSubmit = { viewModel.addByBarcode(it); buffer = "" },
        onOpenQuickAdd = { showMobilePosPanel.value = false; showAddDialog.value = true },
        onOpenDiscount = { showMobilePosPanel.value = false; showDiscountDialog.value = true },
        onClearInvoice = viewModel::clearItems,
        modifier = Modifier.height(480.dp)
    )
}

/** Takes a discount amount up to the subtotal. */
@Composable
internal fun DiscountDialog(subtotal: Double, onDismiss: () -> Unit, onApply: (Double) -> Unit) {
    var text by remember { mutableStateOf("") }
    // A comma is taken as the decimal separator, so "2,50" and "2.50" both give 2.5; text that
    // does not parse gives null.
    val amount = text.replace(',', '.').toDoubleOrNull()
    // Valid means from 0 up to the subtotal, both inclusive. With subtotal 40.00, an entry of 40
    // is accepted, while 40.01, -1 or empty text disable the button.
    val valid = amount != null && amount >= 0.0 && amount <= subtotal
    // Applying does not close the dialog here; closing is left to the caller's onApply or
    // onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Popust") },
        text = {
            Column {
                Text("Osnovica: ${money(subtotal)}")
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    label = { Text("Iznos popusta") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                )
            }
        },
        confirmButton = { Button(onClick = { amount?.let(onApply) }, enabled = valid) { Text("Primijeni") } },
        dismissButton = { TextButton(onClick = onDismiss) { CancelButtonLabel() } }
    )
}

/**
 * The invoice being built: its lines, the customer with discount and payment terms, the payment
 * method, the messages and the save action.
 */
@Composable
internal fun InvoiceContent(
    items: List<InvoiceItem>,
    total: Double,
    customers: List<CustomerEntity>,
    recentCustomers: List<CustomerEntity>,
    selectedCustomer: CustomerEntity?,
    selectedCustomerDiscountPercent: Double?,
    selectedCustomerPaymentDueDays: Int?,
    paymentMethod: String,
    offlineUiMessage: String?,
    errorUiMessage: String?,
    isCompact: Boolean,
    onOfflineMessageDismiss: () -> Unit,
    onErrorMessageDismiss: () -> Unit,
    onCustomerSelected: (CustomerEntity?) -> Unit,
    onPaymentMethodChanged: (String) -> Unit,
    onOpenInvoiceList: () -> Unit,
    onAddItem: () -> Unit,
    onSave: () -> Unit,
    onIncrement: (InvoiceItem) -> Unit,
    onDecrement: (InvoiceItem) -> Unit,
    onEditDiscount: (InvoiceItem) -> Unit,
    onEditPrice: (InvoiceItem) -> Unit,
    onRemove: (InvoiceItem) -> Unit,
    onReset: () -> Unit,
    isSaveEnabled: Boolean,
    showSaveSpinner: Boolean
) {
    // Items come in a fixed order: messages, customer, customer terms, payment method, lines,
    // total and actions. Compact mode only tightens the spacing.
    LazyColumn(verticalArrangement = Arrangement.spacedBy(if (isCompact) 4.dp else 8.dp)) {
        // Each message row stays while its text is non-null. OK only calls back, and the row goes
        // away once the caller passes null.
        offlineUiMessage?.let { msg -> item { MessageRow(msg, MaterialTheme.colorScheme.tertiary, onOfflineMessageDismiss) } }
        errorUiMessage?.let { msg -> item { MessageRow(msg, MaterialTheme.colorScheme.error, onErrorMessageDismiss) } }
        item { CustomerPicker(customers, recentCustomers, selectedCustomer, onCustomerSelected) }
        if (selectedCustomer != null) {
            item {
                // These terms are display only. A missing value shows as 0, so a customer with no
                // discount set shows "Rabat: 0.00%".
                Text("Rabat: ${money(selectedCustomerDiscountPercent ?: 0.0)}% · Valuta: ${selectedCustomerPaymentDueDays ?: 0} dana")
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Only these three methods are offered, so ADVANCE and ACCOUNT, which
                // paymentMethodLabel knows, cannot be picked here. A paymentMethod outside the
                // three leaves no chip selected.
                listOf("CASH", "CARD", "TRANSFER").forEach { method ->
                    FilterChip(selected = paymentMethod == method, onClick = { onPaymentMethodChanged(method) }, label = { Text(paymentMethodLabel(method)) })
                }
            }
        }
        if (items.isEmpty()) item { Text("Račun nema stavki.") }
        // Lines have no key, so rows are tracked by position. Each button passes the whole line to
        // its callback.
        items(items) { line ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(line.name, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                        Text(money(line.total))
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = { onDecrement(line) }) { Icon(Icons.Filled.Remove, contentDescription = "Manje") }
                        Text("${line.quantity}")
                        IconButton(onClick = { onIncrement(line) }) { Icon(Icons.Filled.Add, contentDescription = "Više") }
                        // Price and discount are shown as buttons that open the caller's editors
                        // for this line.
                        TextButton(onClick = { onEditPrice(line) }) { Text(money(line.unitPrice)) }
                        TextButton(onClick = { onEditDiscount(line) }) { Text("Popust ${money(line.discountPercent)}%") }
                        IconButton(onClick = { onRemove(line) }) { Icon(Icons.Filled.Delete, contentDescription = "Ukloni") }
                    }
                }
            }
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Ukupno: ${money(total)} €", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                TextButton(onClick = onReset) { Text("Poništi") }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onAddItem) { Text("Dodaj stavku") }
                // Whether the button can be tapped depends only on isSaveEnabled. While the
                // spinner shows, the button still accepts taps unless the caller also turns
                // isSaveEnabled off.
                Button(onClick = onSave, enabled = isSaveEnabled) {
                    if (showSaveSpinner) CircularProgressIndicator(Modifier.height(18.dp)) else Text("Sačuvaj i fiskalizuj")
                }
                TextButton(onClick = onOpenInvoiceList) { Text("Računi") }
            }
        }
    }
}

@Composable
private fun MessageRow(message: String, color: Color, onDismiss: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(message, color = color, modifier = Modifier.weight(1f))
        TextButton(onClick = onDismiss) { Text("OK") }
    }
}

/** Picks the customer, recent ones first; "Bez kupca" clears it. */
@Composable
private fun CustomerPicker(
    customers: List<CustomerEntity>,
    recentCustomers: List<CustomerEntity>,
    selected: CustomerEntity?,
    onSelected: (CustomerEntity?) -> Unit
) {
    var expanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }) {
        // The field is read-only and only anchors the menu. Its text follows selected, so it
        // changes only once the caller passes the new choice back.
        OutlinedTextField(
            value = selected?.name ?: "Bez kupca",
            onValueChange = {},
            readOnly = true,
            label = { Text("Kupac") },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
            modifier = Modifier.menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable).fillMaxWidth()
        )
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Bez kupca comes first and selects null. Recent customers are listed before the rest,
            // and distinctBy on id keeps the first copy, so a recent customer appears once, at the
            // top.
            DropdownMenuItem(text = { Text("Bez kupca") }, onClick = { onSelected(null); expanded = false })
            (recentCustomers + customers).distinctBy { it.id }.forEach { customer ->
                DropdownMenuItem(text = { Text(customer.name) }, onClick = { onSelected(customer); expanded = false })
            }
        }
    }
}
