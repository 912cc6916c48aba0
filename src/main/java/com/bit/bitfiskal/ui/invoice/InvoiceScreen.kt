/*
 * Builds the invoice entry screen. InvoiceScreen keeps the dialog flags, the selected discount or
 * price item and the barcode buffer as remembered state, collects the view model's flows, and
 * passes the state holders themselves down to InvoiceScreenBoxContent and MobilePosSheet so those
 * children can open dialogs that this composable then draws. Save and fiscal messages are shown
 * once in a snackbar and then cleared in the view model. PriceDialog turns typed text into a
 * non-negative price. InvoiceRightPanel feeds the view model's items, totals, customer data and
 * callbacks into InvoiceContent and decides when saving is allowed.
 */
package com.bit.bitfiskal.ui.invoice

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.bit.bitfiskal.data.local.CustomerEntity
import com.bit.bitfiskal.domain.model.InvoiceItem
import com.bit.bitfiskal.presentation.InvoiceViewModel
import com.bit.bitfiskal.util.CustomerRecentStore
import com.bit.bitfiskal.util.SessionManager
import java.util.Locale

@Composable
fun InvoiceScreen(
    viewModel: InvoiceViewModel,
    onBack: () -> Unit,
    onGoToList: () -> Unit
) {
    // Each flag is held both as a MutableState object and as a delegated var: the var is read and
    // written here, while the object is passed to children so they can flip the same flag and
    // trigger recomposition of this screen.
    val showAddDialogState = remember { mutableStateOf(false) }
    var showAddDialog by showAddDialogState
    val showDiscountDialogState = remember { mutableStateOf(false) }
    var showDiscountDialog by showDiscountDialogState
    val showMobilePosPanelState = remember { mutableStateOf(false) }
    var showMobilePosPanel by showMobilePosPanelState
    // discountItem and priceItem double as dialog switches: a non-null item opens the per-item
    // discount or price dialog for that item, and null closes it.
    val discountItemState = remember { mutableStateOf<InvoiceItem?>(null) }
    var discountItem by discountItemState
    val priceItemState = remember { mutableStateOf<InvoiceItem?>(null) }
    var priceItem by priceItemState
    // Holds the current barcode text; handleBarcode empties it after every lookup, whether or not
    // the lookup matched.
    val barcodeBufferState = remember { mutableStateOf("") }
    var barcodeBuffer by barcodeBufferState

    val context = LocalContext.current
    // The SessionManager is remembered so the same instance lives across recompositions, but the
    // operator name and VAT flag are read from it again on every recomposition.
    val sessionManager = remember { SessionManager(context) }
    val operatorName = sessionManager.getOperatorName()
    val isVatRegistered = sessionManager.isVatRegistered()

    val snackHostState = remember { SnackbarHostState() }
    // These two messages are unwrapped to plain values so they can key the LaunchedEffects below,
    // while the other flows stay as State objects for the children to read.
    val saveMessage = viewModel.saveMessage.collectAsState().value
    val fiscalMessage = viewModel.fiscalMessage.collectAsState().value
    val offlineMessage = viewModel.offlineUiMessage.collectAsState()
    val errorMessage = viewModel.errorUiMessage.collectAsState()
    val isSaving = viewModel.isSaving.collectAsState()
    val masterItems by viewModel.masterItems.collectAsState()
    val customers = viewModel.customers.collectAsState()
    val selectedCustomer = viewModel.selectedCustomer.collectAsState()
    // Keyed on the selected customer as well as the list, so picking a customer re-resolves the
    // recent list even though only the customer list is passed to the store.
    val recentCustomers = remember(customers.value, selectedCustomer.value) {
        CustomerRecentStore.resolveRecentCustomers(
            context = context,
            customers = customers.value
        )
    }
    // A plain call re-evaluated on each recomposition; it is the subtotal shown in the
    // whole-invoice discount dialog.
    val totalAmount = viewModel.totalAmount()

    val posGroups = viewModel.posGroups.collectAsState()
    val selectedGroupId = viewModel.selectedGroupId.collectAsState()
    val posButtons = viewModel.posButtons.collectAsState()
    val idIndex = viewModel.idIndex.collectAsState()

    // showSnackbar suspends until the snackbar leaves, and only then is clearMessage called; if a
    // new message arrives first, the effect is cancelled and restarted with it, so the old message
    // is not cleared by this run.
    LaunchedEffect(saveMessage) {
        if (saveMessage != null) {
            snackHostState.showSnackbar(saveMessage)
            viewModel.clearMessage()
        }
    }

    // Same show-then-clear pattern as for the save message, using the fiscal message and its own
    // clear call.
    LaunchedEffect(fiscalMessage) {
        if (fiscalMessage != null) {
            snackHostState.showSnackbar(fiscalMessage)
            viewModel.clearFiscalMessage()
        }
    }

    // Dodaje artikl po barkodu; ako ne postoji, otvara dijalog za dodavanje artikla
    fun handleBarcode(barcode: String) {
        // When the code matches nothing, the add-item dialog opens and any snackbar still showing
        // is dismissed.
        val added = viewModel.addByBarcode(barcode)
        if (!added) {
            showAddDialog = true
            snackHostState.currentSnackbarData?.dismiss()
        }
        barcodeBuffer = ""
    }

    Scaffold(

        topBar = {
            TopAppBar(
                title = { InvoiceTitle() },
                navigationIcon = { BackNavigationIcon(onBack) },
                actions = { GoToListAction(onGoToList) }

            )
        },
        snackbarHost = { SnackbarHost(snackHostState) }
    ) { innerPadding ->
        BoxWithConstraints(
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize()

        ) {
            // The box content gets the state holders rather than their values, so it can set
            // discountItem, priceItem or the dialog flags, which the blocks below react to.
            InvoiceScreenBoxContent(
                viewModel = viewModel,
                operatorName = operatorName.orEmpty(),
                recentCustomers = recentCustomers,
                onGoToList = onGoToList,
                groups = posGroups,
                selectedGroupId = selectedGroupId,
                buttons = posButtons,
                idIndex = idIndex,
                barcodeBuffer = barcodeBufferState,
                snackHostState = snackHostState,
                showAddDialog = showAddDialogState,
                showDiscountDialog = showDiscountDialogState,
                customers = customers,
                selectedCustomer = selectedCustomer,
                isSaving = isSaving,
                offlineUiMessage = offlineMessage,
                errorUiMessage = errorMessage,
                discountItem = discountItemState,
                priceItem = priceItemState,
                showMobilePosPanel = showMobilePosPanelState
            )
        }

        // The sheet gets the states themselves, so it closes itself to open the add or discount dialog.
        if (showMobilePosPanel) {

            // Dismissing the sheet only clears its flag; dialog flags it may have set stay as they
            // are.
            ModalBottomSheet(onDismissRequest = { showMobilePosPanel = false }) {
                // Groups, buttons, index and the barcode text are passed as current values, not
                // state, so the sheet can read the buffer but cannot empty it.
                MobilePosSheet(
                    viewModel = viewModel,
                    posGroups = posGroups.value,
                    selectedGroupId = selectedGroupId.value,
                    posButtons = posButtons.value,
                    idIndex = idIndex.value,
                    showMobilePosPanel = showMobilePosPanelState,
                    barcodeBuffer = barcodeBuffer,
                    snackHostState = snackHostState,
                    showAddDialog = showAddDialogState,
                    showDiscountDialog = showDiscountDialogState
                )
            }

        }

        // Adding an item closes the dialog after addItem; dismissing closes it without changes.
        if (showAddDialog) {
            AddItemDialog(
                masterItems = masterItems,
                isVatRegistered = isVatRegistered,
                onAdd = { item ->
                    viewModel.addItem(item)
                    showAddDialog = false
                },
                onDismiss = { showAddDialog = false }
            )
        }

        // An amount of zero or less closes the dialog without calling applyManualDiscount, so
        // entering 0.0 leaves the invoice discount untouched.
        if (showDiscountDialog) {
            DiscountDialog(
                subtotal = totalAmount,
                onDismiss = { showDiscountDialog = false },
                onApply = { amount ->
                    if (amount > 0.0) {
                        viewModel.applyManualDiscount(amount)
                    }
                    showDiscountDialog = false
                }
            )
        }

        // The subtotal is this item's total, and unlike the whole-invoice dialog every amount,
        // zero included, is passed to applyItemDiscount before the item is cleared.
        discountItem?.let { item ->
            DiscountDialog(
                subtotal = item.total,
                onDismiss = { discountItem = null },
                onApply = { amount ->
                    viewModel.applyItemDiscount(item, amount)
                    discountItem = null
                }
            )
        }

        // Saving passes the item captured when the dialog opened together with the new price, then
        // clears priceItem to close it.
        priceItem?.let { item ->
            PriceDialog(
                item = item,
                onDismiss = { priceItem = null },
                onSave = { newPrice ->
                    viewModel.updateItemPrice(item, newPrice)
                    priceItem = null
                }
            )
        }
    }
}

@Composable
private fun PriceDialog(
    item: InvoiceItem,
    onDismiss: () -> Unit,
    onSave: (Double) -> Unit
) {
    // Keyed on the item, so opening the dialog for another item resets the text to that item's
    // price; Locale.US forces a dot separator, so 3.5 shows as "3.50".
    var priceText by remember(item) {
        mutableStateOf(String.format(Locale.US, "%.2f", item.unitPrice))
    }
    // A comma is turned into a dot so "3,50" parses to 3.5; empty text or text like "3.5.0" gives
    // null.
    val newPrice = priceText.replace(",", ".").toDoubleOrNull()

    // Save is enabled only for a parsed price of zero or more, so a price of 0.0 can be stored
    // while a negative or unparsable one cannot.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { PriceDialogTitle() },
        text = {
            OutlinedTextField(
                value = priceText,
                onValueChange = { priceText = it },
                label = { PriceLabel(item) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true
            )
        },
        confirmButton = {
            Button(
                onClick = {
                    if (newPrice != null && newPrice >= 0.0) onSave(newPrice)
                },
                enabled = newPrice != null && newPrice >= 0.0
            ) { SaveButtonLabel() }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { CancelButtonLabel() }
        }
    )
}

/**
 * Passes view model data and callbacks to InvoiceContent; items, total and the customer's discount
 * percent and payment days are read from the view model on each recomposition.
 */
@Composable
internal fun InvoiceRightPanel(
    viewModel: InvoiceViewModel,
    operatorName: String?,
    customers: List<CustomerEntity>,
    selectedCustomer: CustomerEntity?,
    recentCustomers: List<CustomerEntity>,
    isSaving: Boolean,
    offlineUiMessage: String?,
    errorUiMessage: String?,
    isCompact: Boolean,
    onAddItem: () -> Unit,
    onEditDiscount: (InvoiceItem) -> Unit,
    onEditPrice: (InvoiceItem) -> Unit,
    onReset: () -> Unit,
    onInvoiceSaved: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Compact layouts get 6dp horizontal and no vertical padding, others 8dp on all sides, added
    // after the caller's modifier.
    val padding = if (isCompact) Modifier.padding(horizontal = 6.dp, vertical = 0.dp) else Modifier.padding(8.dp)
    Box(modifier = modifier.then(padding), contentAlignment = Alignment.TopStart) {
        // Saving needs at least one item and no save already running; isSaving also switches on
        // the save spinner.
        val canSave = viewModel.items.isNotEmpty() && !isSaving
        // onInvoiceSaved serves both for opening the invoice list and as the completion callback
        // of saveInvoiceAndFiscalize, which also receives operatorName even when it is null.
        InvoiceContent(
            items = viewModel.items,
            total = viewModel.totalAmount(),
            customers = customers,
            recentCustomers = recentCustomers,
            selectedCustomer = selectedCustomer,
            selectedCustomerDiscountPercent = viewModel.currentCustomerDiscountPercent(),
            selectedCustomerPaymentDueDays = viewModel.currentCustomerPaymentDueDays(),
            paymentMethod = viewModel.paymentMethod,
            offlineUiMessage = offlineUiMessage,
            errorUiMessage = errorUiMessage,
            isCompact = isCompact,
            onOfflineMessageDismiss = viewModel::clearOfflineUiMessage,
            onErrorMessageDismiss = viewModel::clearErrorUiMessage,
            onCustomerSelected = viewModel::selectCustomer,
            onPaymentMethodChanged = viewModel::selectPaymentMethod,
            onOpenInvoiceList = onInvoiceSaved,
            onAddItem = onAddItem,
            onSave = { viewModel.saveInvoiceAndFiscalize(operatorName) { onInvoiceSaved() } },
            onIncrement = viewModel::increaseItemQuantity,
            onDecrement = viewModel::decreaseItemQuantity,
            onEditDiscount = onEditDiscount,
            onEditPrice = onEditPrice,
            onRemove = viewModel::removeItem,
            onReset = onReset,
            isSaveEnabled = canSave,
            showSaveSpinner = isSaving
        )
    }
}
