/*
 * Lays out the invoice screen to fit the space it has. When the box is wider than it is tall, it
 * puts the POS panel (item groups, grid buttons and barcode entry) beside the invoice panel;
 * otherwise only the invoice panel fills the box. Grid taps, barcode submits, group selection and
 * clearing call the InvoiceViewModel directly. Dialog and sheet requests only write to
 * MutableState holders that the caller passes in. State values are read in this body, so it
 * recomposes when they change, and callbacks are wrapped in remember so children get the same
 * lambda instances across recompositions.
 */
package com.bit.bitfiskal.ui.invoice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.bit.bitfiskal.data.local.CustomerEntity
import com.bit.bitfiskal.data.local.ItemEntity
import com.bit.bitfiskal.data.local.ItemGroupEntity
import com.bit.bitfiskal.data.local.PosGridButtonEntity
import com.bit.bitfiskal.domain.model.InvoiceItem
import com.bit.bitfiskal.presentation.InvoiceViewModel

/**
 * This must be called inside BoxWithConstraints, because the receiver scope is what supplies
 * maxWidth and maxHeight for the layout choice below.
 */
@Composable
internal fun BoxWithConstraintsScope.InvoiceScreenBoxContent(
    viewModel: InvoiceViewModel,
    operatorName: String,
    recentCustomers: List<CustomerEntity>,
    onGoToList: () -> Unit,
    groups: State<List<ItemGroupEntity>>,
    selectedGroupId: State<Long>,
    buttons: State<List<PosGridButtonEntity>>,
    idIndex: State<Map<Long, ItemEntity>>,
    barcodeBuffer: MutableState<String>,
    snackHostState: SnackbarHostState,
    showAddDialog: MutableState<Boolean>,
    showDiscountDialog: MutableState<Boolean>,
    customers: State<List<CustomerEntity>>,
    selectedCustomer: State<CustomerEntity?>,
    isSaving: State<Boolean>,
    offlineUiMessage: State<String?>,
    errorUiMessage: State<String?>,
    discountItem: MutableState<InvoiceItem?>,
    priceItem: MutableState<InvoiceItem?>,
    showMobilePosPanel: MutableState<Boolean>
) {
    // Landscape shows the POS grid beside the invoice panel; portrait shows only the invoice panel.
    val isWide = maxWidth > maxHeight
    // A square box counts as narrow: 800 by 800 dp gives false, while 1280 by 800 dp gives true.
    if (isWide) {
        // The weights 1.2f and 1f split the width 1.2 to 1, so a 1100 dp row gives the POS panel
        // 600 dp and the invoice panel 500 dp.
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
                // Reading these through by delegation subscribes this Row content to the states,
                // so a new group list or a new selection recomposes it.
                val groupList by groups
                val selected by selectedGroupId
                // The bound reference is keyed on viewModel, so the same callback survives
                // recompositions and is rebuilt only if a different view model is passed.
                val onGroupSelect = remember(viewModel) { viewModel::selectGroup }
                val buttonList by buttons
                val idMap by idIndex
                // A grid tap hands the master item and its quantity straight to the view model; no
                // local state changes.
                val onAddFromMaster = remember(viewModel) {
                    { item: ItemEntity, qty: Double -> viewModel.addItemFromMaster(item, qty) }
                }
                val barcode by barcodeBuffer
                // This remember has no key, so the lambda is built once for this position and
                // writes straight into the caller's buffer, where typed text outlives
                // recompositions.
                val onBarcodeChange = remember {
                    { value: String -> barcodeBuffer.value = value }
                }
                val onBarcodeSubmit: (String) -> Unit = remember(viewModel) {
                    { code: String ->
                        val trimmed = code.trim()
                        // Input is trimmed before lookup, so "  385 " is submitted as "385".
                        // invokeOnCompletion clears the buffer once the returned job ends, however
                        // it ends, so a failed or cancelled lookup also empties the field. Blank
                        // input such as "   " skips the view model and clears the buffer at once.
                        if (trimmed.isNotBlank()) viewModel.addItemFromBarcode(trimmed).invokeOnCompletion { barcodeBuffer.value = "" }
                        else barcodeBuffer.value = ""
                    }
                }
                // POS quick add and the invoice panel's add action both set the same showAddDialog
                // flag to true.
                val onShowAddDialog = remember {
                    { showAddDialog.value = true }
                }
                val onShowDiscountDialog = remember {
                    { showDiscountDialog.value = true }
                }
                // The POS clear button calls clearItems, while the invoice panel's reset is wired
                // to clearInvoice in the wrapper below.
                val onClearItems = remember(viewModel) { { viewModel.clearItems() } }

                PosPanel(
                    groups = groupList,
                    selectedGroupId = selected,
                    onGroupClick = onGroupSelect,
                    buttons = buttonList,
                    idIndex = idMap,
                    onGridItemClick = onAddFromMaster,
                    barcodeBuffer = barcode,
                    onBarcodeBufferChange = onBarcodeChange,
                    onBarcodeSubmit = onBarcodeSubmit,
                    onOpenQuickAdd = onShowAddDialog,
                    onOpenDiscount = onShowDiscountDialog,
                    onClearInvoice = onClearItems,
                    modifier = Modifier
                        .weight(1.2f)
                        .fillMaxHeight()
                )
                // The .value of each state is read here, so the panel receives plain values and
                // recomposes with them. The edit callbacks store the tapped item in discountItem
                // or priceItem.
                InvoiceRightPanel(
                    viewModel = viewModel,
                    operatorName = operatorName,
                    customers = customers.value,
                    selectedCustomer = selectedCustomer.value,
                    recentCustomers = recentCustomers,
                    isSaving = isSaving.value,
                    offlineUiMessage = offlineUiMessage.value,
                    errorUiMessage = errorUiMessage.value,
                    isWide = true,
                    onShowAddItem = remember {
                        { showAddDialog.value = true }
                    },
                    onShowEditDiscount = remember {
                        { item: InvoiceItem -> discountItem.value = item }
                    },
                    onShowEditPrice = remember {
                        { item: InvoiceItem -> priceItem.value = item }
                    },
                    onShowMobile = remember {
                        { showMobilePosPanel.value = true }
                    },
                    onGoToList = onGoToList,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                )
        }
    } else {
        // In portrait the invoice panel takes the whole box. POS entry is reachable only through
        // onShowMobile, which sets showMobilePosPanel.
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            // The wiring matches the wide branch, except that isWide is false and the modifier is
            // fillMaxSize instead of a weight.
            InvoiceRightPanel(
                viewModel = viewModel,
                operatorName = operatorName,
                customers = customers.value,
                selectedCustomer = selectedCustomer.value,
                recentCustomers = recentCustomers,
                isSaving = isSaving.value,
                offlineUiMessage = offlineUiMessage.value,
                errorUiMessage = errorUiMessage.value,
                isWide = false,
                onShowAddItem = remember {
                    { showAddDialog.value = true }
                },
                onShowEditDiscount = remember {
                    { item: InvoiceItem -> discountItem.value = item }
                },
                onShowEditPrice = remember {
                    { item: InvoiceItem -> priceItem.value = item }
                },
                onShowMobile = remember {
                    { showMobilePosPanel.value = true }
                },
                onGoToList = onGoToList,
                modifier = Modifier.fillMaxSize()
            )
        }
    }
}

/**
 * The right panel in this layout's terms: the wide flag and the dialog openers it hands on.
 */
@Composable
private fun InvoiceRightPanel(
    viewModel: InvoiceViewModel,
    operatorName: String,
    customers: List<CustomerEntity>,
    selectedCustomer: CustomerEntity?,
    recentCustomers: List<CustomerEntity>,
    isSaving: Boolean,
    offlineUiMessage: String?,
    errorUiMessage: String?,
    isWide: Boolean,
    onShowAddItem: () -> Unit,
    onShowEditDiscount: (InvoiceItem) -> Unit,
    onShowEditPrice: (InvoiceItem) -> Unit,
    onShowMobile: () -> Unit,
    onGoToList: () -> Unit,
    modifier: Modifier = Modifier
) = Column(modifier) {
    // Portrait has no grid beside the invoice, so the POS panel opens in the bottom sheet.
    if (!isWide) TextButton(onClick = onShowMobile) { Text("Brzi unos") }
    // Named arguments such as isCompact and onReset match no parameter of this wrapper, so Kotlin
    // resolves this call to the other InvoiceRightPanel overload rather than recursing.
    // Modifier.weight(1f) gives that panel all the Column height left after the optional button.
    // onInvoiceSaved is wired to onGoToList.
    InvoiceRightPanel(
        viewModel, operatorName, customers, selectedCustomer, recentCustomers, isSaving, offlineUiMessage, errorUiMessage,
        isCompact = !isWide, onAddItem = onShowAddItem, onEditDiscount = onShowEditDiscount, onEditPrice = onShowEditPrice,
        onReset = viewModel::clearInvoice, onInvoiceSaved = onGoToList, modifier = Modifier.weight(1f)
    )
}
