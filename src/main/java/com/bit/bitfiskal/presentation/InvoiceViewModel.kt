/*
 * Drives the sales screen. The invoice being built lives in a Compose state list, together with
 * the payment method and the selected customer, and is fed from the catalogue, customer and POS
 * grid flows, all collected eagerly. saveInvoiceAndFiscalize inserts a new invoice or updates the
 * one being edited; fiscalize then asks the backend for a number and sends the invoice. It either
 * stores the fiscal result and prints, or passes the invoice to keepForQueue, which marks it
 * offline or failed and enqueues it. The full storno runs a negated copy through the same path,
 * and cash movements are stored as pending before they are sent.
 */
package com.bit.bitfiskal.presentation

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.bit.bitfiskal.data.local.CashMovementEntity
import com.bit.bitfiskal.data.local.CustomerEntity
import com.bit.bitfiskal.data.local.InvoiceEntity
import com.bit.bitfiskal.data.local.ItemEntity
import com.bit.bitfiskal.data.local.ItemGroupEntity
import com.bit.bitfiskal.data.local.OperatorSessionStore
import com.bit.bitfiskal.data.local.PosGridButtonEntity
import com.bit.bitfiskal.data.remote.CashMovementType
import com.bit.bitfiskal.data.remote.FiscalResult
import com.bit.bitfiskal.data.remote.FiscalService
import com.bit.bitfiskal.data.repository.CashMovementRepository
import com.bit.bitfiskal.data.repository.CustomerRepository
import com.bit.bitfiskal.data.repository.FiscalQueueRepository
import com.bit.bitfiskal.data.repository.InvoiceRepository
import com.bit.bitfiskal.data.repository.ItemRepository
import com.bit.bitfiskal.data.repository.PosRepository
import com.bit.bitfiskal.domain.model.InvoiceItem
import com.bit.bitfiskal.domain.model.InvoiceStatus
import com.bit.bitfiskal.domain.model.PaymentMethod
import com.bit.bitfiskal.fiscal.FiscalPreconditionResult
import com.bit.bitfiskal.fiscal.FiscalPreconditionsValidator
import com.bit.bitfiskal.sync.FiscalQueueScheduler
import com.bit.bitfiskal.sync.SyncManager
import com.bit.bitfiskal.sync.SyncResult
import com.bit.bitfiskal.util.AppLogger
import com.bit.bitfiskal.util.AutoPrintManager
import com.bit.bitfiskal.util.BarcodeParser
import com.bit.bitfiskal.util.CustomerRecentStore
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The sales screen's invoice being built (items, customer, payment, discounts), its saving and
 * fiscalization with the tax service, the fiscal queue for what could not be fiscalized, the
 * full storno of an invoice, and the cash deposits and withdrawals.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class InvoiceViewModel(
    private val repository: InvoiceRepository,
    private val fiscalService: FiscalService,
    private val cashMovementRepository: CashMovementRepository,
    private val itemRepository: ItemRepository,
    private val posRepository: PosRepository,
    private val customerRepository: CustomerRepository,
    private val context: Context,
    private val preconditionsValidator: FiscalPreconditionsValidator,
    private val fiscalQueue: FiscalQueueRepository
) : ViewModel() {

    /**
     * Lines are kept in display order; replace and removeItem find a line by equality, so between
     * two equal lines the first one is taken.
     */
    val items = mutableStateListOf<InvoiceItem>()
    /**
     * Holds the enum name as text, the same form the invoice entity stores; fiscalize falls back
     * to CASH when the text is not a PaymentMethod name.
     */
    var paymentMethod by mutableStateOf(PaymentMethod.CASH.name)
        private set

    /**
     * Set only by loadInvoiceForEdit and cleared by clearInvoice; while it is set, saving updates
     * that invoice instead of inserting a new one.
     */
    private var editingInvoice: InvoiceEntity? = null

    /**
     * Each message stays set until its clear method runs, and a newer message overwrites an older
     * one.
     */
    private val _saveMessage = MutableStateFlow<String?>(null)
    val saveMessage: StateFlow<String?> = _saveMessage.asStateFlow()
    private val _fiscalMessage = MutableStateFlow<String?>(null)
    val fiscalMessage: StateFlow<String?> = _fiscalMessage.asStateFlow()
    private val _offlineUiMessage = MutableStateFlow<String?>(null)
    val offlineUiMessage: StateFlow<String?> = _offlineUiMessage.asStateFlow()
    private val _errorUiMessage = MutableStateFlow<String?>(null)
    val errorUiMessage: StateFlow<String?> = _errorUiMessage.asStateFlow()
    /**
     * Guards saveInvoiceAndFiscalize against a second call while a save runs; it is reset in
     * finally, so an exception cannot leave it stuck at true.
     */
    private val _isSaving = MutableStateFlow(false)
    val isSaving: StateFlow<Boolean> = _isSaving.asStateFlow()
    /**
     * saveInvoiceAndFiscalize does not check this flag; it is shared by fiscalizeExistingInvoice
     * and the storno, so neither of those two starts while the other runs.
     */
    private val _isFiscalizing = MutableStateFlow(false)
    val isFiscalizing: StateFlow<Boolean> = _isFiscalizing.asStateFlow()

    /**
     * Only active items are listed, so barcode lookup and idIndex never find inactive ones.
     */
    val masterItems: StateFlow<List<ItemEntity>> =
        itemRepository.observeActiveItems().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * Active items keyed by id, rebuilt on every catalogue emission.
     */
    val idIndex: StateFlow<Map<Long, ItemEntity>> =
        masterItems.map { list -> list.associateBy { it.id } }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())
    val customers: StateFlow<List<CustomerEntity>> =
        customerRepository.observeActiveCustomers().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    private val _selectedCustomer = MutableStateFlow<CustomerEntity?>(null)
    val selectedCustomer: StateFlow<CustomerEntity?> = _selectedCustomer.asStateFlow()

    val posGroups: StateFlow<List<ItemGroupEntity>> =
        posRepository.observeGroups().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * 0 stands for no group until the init collector picks one.
     */
    private val _selectedGroupId = MutableStateFlow(0L)
    val selectedGroupId: StateFlow<Long> = _selectedGroupId.asStateFlow()
    /**
     * flatMapLatest cancels the previous group's query when the selection changes, so buttons of
     * an old group cannot arrive after the new ones.
     */
    val posButtons: StateFlow<List<PosGridButtonEntity>> =
        _selectedGroupId.flatMapLatest { posRepository.observeButtons(it) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val cashMovements: StateFlow<List<CashMovementEntity>> =
        cashMovementRepository.observeAll().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    init {
        // The first visible group is selected once the groups load, so the grid is not empty.
        viewModelScope.launch {
            // Runs on every groups emission: when the selected group is missing from the list, the
            // selection moves to the first group, or to 0 when there are none.
            posGroups.collect { groups ->
                if (groups.none { it.id == _selectedGroupId.value }) {
                    _selectedGroupId.value = groups.firstOrNull()?.id ?: 0L
                }
            }
        }
    }

    // ---------------------------------------------------------------- items

    fun totalAmount(): Double = InvoiceItem.round2(items.sumOf { it.totalExact })

    /**
     * Any id is accepted; posButtons then streams that group's visible buttons.
     */
    fun selectGroup(groupId: Long) {
        _selectedGroupId.value = groupId
    }

    /**
     * Reads "SKU", "SKU*QTY" (and the other forms BarcodeParser takes) and adds the item whose code
     * or SKU matches; false when the text does not parse or no active item matches.
     */
    fun addByBarcode(barcode: String): Boolean {
        // Text that does not parse returns false without setting a message, unlike an unknown SKU.
        val parsed = BarcodeParser.parse(barcode) ?: return false
        // The item code and the optional SKU are normalized in the same way as the parsed SKU, and
        // the first matching active item wins.
        val item = masterItems.value.firstOrNull {
            BarcodeParser.normalize(it.code) == parsed.sku ||
                (it.sku != null && BarcodeParser.normalize(it.sku) == parsed.sku)
        } ?: run {
            _saveMessage.value = "Artikal sa šifrom ${parsed.sku} nije pronađen."
            return false
        }
        addItemFromMaster(item, parsed.qty)
        return true
    }

    /**
     * Wraps the synchronous addByBarcode in a coroutine on viewModelScope; its Boolean result is
     * dropped.
     */
    fun addItemFromBarcode(code: String): Job = viewModelScope.launch { addByBarcode(code) }

    /**
     * Name, price, VAT rate and type are copied from the catalogue now; later catalogue changes do
     * not touch lines already on the invoice.
     */
    fun addItemFromMaster(item: ItemEntity, qty: Double) {
        addItem(
            InvoiceItem(
                itemId = item.id,
                name = item.name,
                code = item.code,
                quantity = qty,
                unit = item.unit,
                unitPrice = item.unitPrice,
                vatRate = item.vatRate,
                itemType = item.itemType
            )
        )
    }

    /**
     * A catalogue item already on the invoice at the same price gets its quantity raised instead
     * of a second line; a new line takes the selected customer's discount.
     */
    fun addItem(item: InvoiceItem) {
        // Lines with no itemId never merge, and the same item at a changed price becomes a
        // separate line: item 7 at 2.50 added twice gives one line of quantity 2, but after its
        // price is edited to 3.00, adding it at 2.50 again gives a second line.
        val index = items.indexOfFirst {
            item.itemId != null && it.itemId == item.itemId && it.unitPrice == item.unitPrice
        }
        if (index >= 0) {
            // On a merge the existing line keeps its discount and price, and the incoming line's
            // discount is dropped.
            items[index] = items[index].copy(quantity = items[index].quantity + item.quantity)
        } else {
            // A line's own non-zero discount wins; otherwise the customer's discount applies, or 0
            // when no customer is selected.
            val customerDiscount = currentCustomerDiscountPercent() ?: 0.0
            items.add(if (item.discountPercent == 0.0) item.copy(discountPercent = customerDiscount) else item)
        }
    }

    fun increaseItemQuantity(item: InvoiceItem) = replace(item) { it.copy(quantity = it.quantity + 1.0) }

    /** Below one piece the line is removed. */
    fun decreaseItemQuantity(item: InvoiceItem) {
        // Quantity 1.5 becomes 0.5, while quantity 1.0 or 0.4 removes the line.
        if (item.quantity <= 1.0) removeItem(item) else replace(item) { it.copy(quantity = it.quantity - 1.0) }
    }

    fun removeItem(item: InvoiceItem) {
        items.remove(item)
    }

    fun updateItemPrice(item: InvoiceItem, newPrice: Double) = replace(item) { it.copy(unitPrice = newPrice) }

    /** A discount amount on one line, kept as that line's percent (at most 100). */
    fun applyItemDiscount(item: InvoiceItem, amount: Double) = replace(item) {
        // An amount of 5 on a line with a gross of 20 gives 25 %; an amount above the gross is
        // capped at 100, and a zero gross gives 0.
        it.copy(discountPercent = percentOf(amount, it.grossBeforeDiscountExact))
    }

    /**
     * A discount amount on the whole invoice, taken off the current total as one percent that
     * each line combines with its own discount.
     */
    fun applyManualDiscount(amount: Double) {
        // The percent is measured against the total after the lines' own discounts.
        val percent = percentOf(amount, items.sumOf { it.totalExact })
        for (i in items.indices) {
            // A line at 10 % with an invoice percent of 20 gets 100 − 90·80/100 = 28 %, so every
            // line loses the same share of what it already costs.
            items[i] = items[i].copy(discountPercent = 100.0 - (100.0 - items[i].discountPercent) * (100.0 - percent) / 100.0)
        }
    }

    fun clearItems() {
        items.clear()
    }

    /**
     * Unlike clearItems, this also drops the customer, the payment method and the edit target, so
     * the next save inserts a new invoice.
     */
    fun clearInvoice() {
        items.clear()
        _selectedCustomer.value = null
        paymentMethod = PaymentMethod.CASH.name
        editingInvoice = null
    }

    // ---------------------------------------------------------------- customer and payment

    /** The customer's discount goes on every line that has none of its own. */
    fun selectCustomer(customer: CustomerEntity?) {
        _selectedCustomer.value = customer
        // Only a positive discount is spread; deselecting the customer, or choosing one without a
        // discount, leaves any discount set from an earlier customer.
        val discount = customer?.discountPercent ?: 0.0
        if (discount > 0.0) {
            for (i in items.indices) if (items[i].discountPercent == 0.0) items[i] = items[i].copy(discountPercent = discount)
        }
    }

    fun currentCustomerDiscountPercent(): Double? = _selectedCustomer.value?.discountPercent

    fun currentCustomerPaymentDueDays(): Int? = _selectedCustomer.value?.paymentDueDays

    fun selectPaymentMethod(method: String) {
        paymentMethod = method
    }

    fun clearMessage() { _saveMessage.value = null }
    fun clearFiscalMessage() { _fiscalMessage.value = null }
    fun clearOfflineUiMessage() { _offlineUiMessage.value = null }
    fun clearErrorUiMessage() { _errorUiMessage.value = null }

    // ---------------------------------------------------------------- save and fiscalize

    fun loadInvoiceForEdit(invoice: InvoiceEntity) {
        // While this is set, a later save updates this invoice instead of inserting a new one.
        editingInvoice = invoice
        items.clear()
        // Stored JSON that cannot be decoded yields an empty line list.
        items.addAll(decodeItems(invoice.itemsJson))
        paymentMethod = invoice.paymentMethod
        // Only active customers are searched, so an inactive or removed customer leaves none
        // selected.
        _selectedCustomer.value = customers.value.firstOrNull { it.id == invoice.customerId }
    }

    /**
     * Saves the invoice (or the edited one), gets its number from the backend and fiscalizes it.
     * What cannot be fiscalized now is kept and goes to the fiscal queue.
     */
    fun saveInvoiceAndFiscalize(operatorName: String?, onSaved: () -> Unit) {
        // Checked before the busy flag, so an empty invoice only sets the message.
        if (items.isEmpty()) {
            _saveMessage.value = "Račun nema stavki."
            return
        }
        if (_isSaving.value) return
        // Set before the coroutine starts, so a repeated call made while it runs returns at once.
        _isSaving.value = true
        viewModelScope.launch {
            try {
                // When blocked, the user message is shown and the invoice stays on screen; finally
                // still resets isSaving.
                if (!checkPreconditions { preconditionsValidator.validateForInvoice() }) return@launch
                val customer = _selectedCustomer.value
                // Takes a snapshot of the lines here; changes made after this point are not part
                // of this save.
                val itemsJson = encodeItems(items.toList())
                val total = totalAmount()
                val editing = editingInvoice
                val invoiceId: Long
                if (editing != null) {
                    // The edited invoice keeps its stored id, and its number stays as stored.
                    repository.updateEditableInvoice(
                        editing.id, itemsJson, total, paymentMethod, customer?.id, customer?.name,
                        customer?.pib, customer?.address, customer?.city, customer?.country
                    )
                    invoiceId = editing.id
                } else {
                    // The operator name from the session store wins over the argument; the
                    // username has no fallback.
                    val sessionStore = OperatorSessionStore(context)
                    // A new invoice starts with number 0 and PENDING_FISCAL; fiscalize takes 0 to
                    // mean not yet numbered and asks the backend for a number.
                    invoiceId = repository.save(
                        InvoiceEntity(
                            number = 0L,
                            createdAtEpochMillis = System.currentTimeMillis(),
                            status = InvoiceStatus.PENDING_FISCAL,
                            totalAmount = total,
                            itemsJson = itemsJson,
                            paymentMethod = paymentMethod,
                            customerId = customer?.id,
                            customerName = customer?.name,
                            customerPib = customer?.pib,
                            customerAddress = customer?.address,
                            customerCity = customer?.city,
                            customerCountry = customer?.country,
                            operatorName = sessionStore.getCurrentOperatorFullName() ?: operatorName,
                            operatorCode = sessionStore.getCurrentOperatorUsername()
                        )
                    )
                }
                customer?.let { CustomerRecentStore.addRecentCustomerId(context, it.id) }
                // Reread from the database so fiscalize works on the stored row.
                repository.getById(invoiceId)?.let { fiscalize(it) }
                // Runs whether fiscalization succeeded or the invoice was queued, since the
                // invoice is stored in both cases.
                clearInvoice()
                onSaved()
            } finally {
                _isSaving.value = false
            }
        }
    }

    fun fiscalizeExistingInvoice(invoice: InvoiceEntity) {
        if (_isFiscalizing.value) return
        _isFiscalizing.value = true
        viewModelScope.launch {
            try {
                // Unlike saving, a blocked precondition here only sets the error message.
                if (checkPreconditions { preconditionsValidator.validateForInvoice() }) fiscalize(invoice)
            } finally {
                _isFiscalizing.value = false
            }
        }
    }

    /**
     * Issues a corrective invoice that reverses every line of the original, fiscalizes it, and
     * marks the original CORRECTED once the corrective one is fiscalized.
     */
    fun createFullStornoCorrectiveInvoice(invoice: InvoiceEntity, reason: String?) {
        // Only a fiscalized, non-corrective invoice can be reversed; this is checked before the
        // busy flag.
        if (invoice.status != InvoiceStatus.FISCALIZED || invoice.invoiceType == "CORRECTIVE") {
            _errorUiMessage.value = "Storno je moguć samo za fiskalizovan račun."
            return
        }
        if (_isFiscalizing.value) return
        _isFiscalizing.value = true
        viewModelScope.launch {
            try {
                if (!checkPreconditions { preconditionsValidator.validateForInvoice() }) return@launch
                // Negating the quantities keeps prices and discounts, so each line total turns
                // negative: a quantity of 2 becomes −2.
                val reversed = decodeItems(invoice.itemsJson).map { it.copy(quantity = -it.quantity) }
                // The copy keeps the original's customer and payment method, gets a new UUID and
                // number 0 so it is numbered on its own, has its fiscal fields cleared, and points
                // back to the original's id, IKOF and issue time.
                val correctiveId = repository.save(
                    invoice.copy(
                        id = 0L,
                        invoiceUuid = java.util.UUID.randomUUID().toString(),
                        number = 0L,
                        createdAtEpochMillis = System.currentTimeMillis(),
                        status = InvoiceStatus.PENDING_FISCAL,
                        totalAmount = -invoice.totalAmount,
                        itemsJson = encodeItems(reversed),
                        ikof = null,
                        jikr = null,
                        fiscalizedAtEpochMillis = null,
                        fiscalIssueDateTime = null,
                        fiscalErrorMessage = null,
                        invoiceType = "CORRECTIVE",
                        correctiveMode = "FULL",
                        parentInvoiceId = invoice.id,
                        parentInvoiceIkof = invoice.ikof,
                        parentInvoiceIssueDateTime = invoice.fiscalIssueDateTime,
                        correctiveReason = reason,
                        correctedByInvoiceId = null,
                        isSynced = false
                    )
                )
                val corrective = repository.getById(correctiveId) ?: return@launch
                // When the corrective invoice is queued instead, the original is not changed here.
                if (fiscalize(corrective)) {
                    repository.markCorrected(invoice.id, correctiveId)
                    repository.cancelInvoice(invoice.id, reason)
                }
            } finally {
                _isFiscalizing.value = false
            }
        }
    }

    /**
     * Numbers the invoice when it has no number yet, sends it, and stores the outcome. Returns
     * true when it is fiscalized.
     */
    private suspend fun fiscalize(invoice: InvoiceEntity): Boolean {
        // A positive number means the invoice is already numbered, for example when it is
        // fiscalized again, so the backend is not asked a second time.
        val numbered = if (invoice.number > 0L) {
            invoice
        } else {
            // Payment text that names no PaymentMethod is numbered as CASH.
            val method = runCatching { PaymentMethod.valueOf(invoice.paymentMethod) }.getOrDefault(PaymentMethod.CASH)
            val number = try {
                SyncManager.requestNextInvoiceNumber(context, invoice.invoiceType, method)
            } catch (e: Exception) {
                AppLogger.offline("NUMBER_FAILED", e.message ?: "number", invoice.id)
                // A failed number request is handled as offline: the invoice is marked offline and
                // queued without a number.
                return keepForQueue(invoice, e.message ?: "Server nije dodijelio broj računa.", offline = true)
            }
            // The number is stored before sending, so if sending fails the queued invoice keeps it
            // and the backend is not asked again.
            repository.updateNumber(invoice.id, number)
            invoice.copy(number = number)
        }

        val result: FiscalResult = try {
            fiscalService.sendInvoice(numbered)
        } catch (e: Exception) {
            // Any exception while sending counts as offline, so the invoice is queued and not
            // marked failed.
            FiscalResult(success = false, ikof = null, jikr = null, message = e.message ?: "Greška pri fiskalizaciji.", isOffline = true)
        }
        val jikr = result.jikr
        // Success without a JIKR is also queued, as offline or failed according to
        // result.isOffline.
        if (!result.success || jikr.isNullOrBlank()) {
            return keepForQueue(numbered, result.message, result.isOffline)
        }
        // A missing IKOF or issue time is stored as an empty string.
        repository.markFiscalSuccess(numbered.id, result.ikof.orEmpty(), jikr, result.issueDateTime.orEmpty())
        // Clears any queue entry left for this invoice from an earlier attempt.
        fiscalQueue.markDone(numbered.id)
        _fiscalMessage.value = result.message
        // Prints the reloaded row with its fiscal codes; a print failure only sets the error
        // message, and the invoice still counts as fiscalized.
        repository.getById(numbered.id)?.let { fiscalized ->
            AutoPrintManager.printFiscalInvoice(context, fiscalized).exceptionOrNull()?.let {
                _errorUiMessage.value = "Štampa nije uspjela: ${it.message}"
            }
        }
        return true
    }

    /**
     * Offline sets the offline message and failed sets the error message; both enqueue the invoice
     * and start the queue scheduler. The result is always false, so callers can return it
     * directly.
     */
    private suspend fun keepForQueue(invoice: InvoiceEntity, message: String, offline: Boolean): Boolean {
        if (offline) {
            repository.markFiscalOffline(invoice.id, message)
            _offlineUiMessage.value = "Račun je sačuvan i biće fiskalizovan kada servis bude dostupan. ($message)"
        } else {
            repository.markFiscalFailed(invoice.id, message)
            _errorUiMessage.value = message
        }
        fiscalQueue.enqueue(invoice.id, message)
        FiscalQueueScheduler.kick(context, trigger = "invoice_${invoice.id}")
        return false
    }

    /**
     * A blocked result's user message goes to errorUiMessage; its logMessage is not used here.
     */
    private suspend fun checkPreconditions(check: suspend () -> FiscalPreconditionResult): Boolean {
        val result = check()
        if (result is FiscalPreconditionResult.Blocked) {
            _errorUiMessage.value = result.userMessage
            return false
        }
        return true
    }

    // ---------------------------------------------------------------- cash deposit and withdrawal

    /**
     * A deposit is registered as the initial cash deposit, a withdrawal as a negative amount;
     * both are fiscalized at once and kept with their status.
     */
    fun registerCashMovement(amount: Double, isWithdrawal: Boolean, onResult: (Boolean, String?) -> Unit) {
        // Only withdrawals are checked; a deposit of 0 or less goes on.
        if (isWithdrawal && amount <= 0.0) {
            onResult(false, "Podizanje gotovine mora biti veće od 0,00 €.")
            return
        }
        viewModelScope.launch {
            if (!checkPreconditions { preconditionsValidator.validateForCashMovement() }) {
                // The message set by checkPreconditions just above is read back from
                // errorUiMessage.
                onResult(false, _errorUiMessage.value)
                return@launch
            }
            val type = if (isWithdrawal) CashMovementType.WITHDRAWAL else CashMovementType.INITIAL
            // Stored as pending before sending, so a failed send leaves a record that
            // retryCashMovementFiscal can send again.
            val id = cashMovementRepository.createPending(amount, type)
            sendCashMovement(id, amount, type, onResult)
        }
    }

    fun retryCashMovementFiscal(id: Long, onResult: (Boolean, String?) -> Unit) {
        // Searches the eagerly collected list, so a movement stored moments ago may not be in it
        // yet.
        val movement = cashMovements.value.firstOrNull { it.id == id }
        if (movement == null) {
            onResult(false, "Gotovinska transakcija nije pronađena.")
            return
        }
        fiscalizeCashMovement(movement, onResult)
    }

    fun fiscalizeCashMovement(movement: CashMovementEntity, onResult: (Boolean, String?) -> Unit) {
        viewModelScope.launch {
            sendCashMovement(movement.id, movement.amount, movement.type, onResult)
        }
    }

    /** Sets the movement's status, keeping its JIKR and error. */
    suspend fun updateCashMovementStatus(movement: CashMovementEntity, status: InvoiceStatus, onError: (Throwable) -> Unit) {
        try {
            cashMovementRepository.updateStatus(movement.id, status, movement.jikr, movement.fiscalErrorMessage)
        } catch (e: Exception) {
            onError(e)
        }
    }

    /** Pushes the movements (and invoices) not yet on the backend; a failed push is reported. */
    suspend fun retryCashMovementSync(movement: CashMovementEntity, onError: (Throwable) -> Unit) {
        try {
            // Pushes everything unsynced; the movement argument is not used.
            val result = SyncManager.pushUnsynced(context)
            if (result is SyncResult.Error) {
                onError(IllegalStateException("${result.code}: ${result.message.orEmpty()}"))
            }
        } catch (e: Exception) {
            onError(e)
        }
    }

    private suspend fun sendCashMovement(
        id: Long,
        amount: Double,
        type: CashMovementType,
        onResult: (Boolean, String?) -> Unit
    ) {
        // A withdrawal of 20 or −20 is sent as −20, and a deposit is sent as given; both types go
        // through sendInitialCashDeposit.
        val signed = if (type == CashMovementType.WITHDRAWAL) -kotlin.math.abs(amount) else amount
        val result = try {
            fiscalService.sendInitialCashDeposit(signed)
        } catch (e: Exception) {
            // Any exception becomes a failure with its message; for cash movements isOffline is
            // ignored, and every failure is marked failed.
            FiscalResult(success = false, ikof = null, jikr = null, message = e.message ?: "Greška pri fiskalizaciji.", isOffline = true)
        }
        if (result.success) {
            cashMovementRepository.markSuccess(id, result.jikr)
        } else {
            cashMovementRepository.markFailed(id, result.message)
        }
        onResult(result.success, result.message)
    }

    // ---------------------------------------------------------------- helpers

    private fun replace(item: InvoiceItem, change: (InvoiceItem) -> InvoiceItem) {
        // Finds the line by equality, so if it changed after the caller got it, nothing happens.
        val index = items.indexOf(item)
        if (index >= 0) items[index] = change(items[index])
    }

    companion object {
        /**
         * ignoreUnknownKeys lets stored JSON that has extra fields still decode.
         */
        private val json = Json { ignoreUnknownKeys = true }

        fun encodeItems(items: List<InvoiceItem>): String =
            json.encodeToString(ListSerializer(InvoiceItem.serializer()), items)

        /**
         * Any decode failure gives an empty list instead of an exception.
         */
        fun decodeItems(itemsJson: String): List<InvoiceItem> =
            runCatching { json.decodeFromString(ListSerializer(InvoiceItem.serializer()), itemsJson) }
                .getOrDefault(emptyList())

        /**
         * The result is a percent from 0 to 100; a gross of 0 or less gives 0.
         */
        fun percentOf(amount: Double, gross: Double): Double =
            if (gross <= 0.0) 0.0 else (amount / gross * 100.0).coerceIn(0.0, 100.0)
    }
}

/**
 * Passes its nine dependencies unchanged to InvoiceViewModel; any other requested class is
 * rejected with IllegalArgumentException.
 */
class InvoiceViewModelFactory(
    private val repository: InvoiceRepository,
    private val fiscalService: FiscalService,
    private val cashMovementRepository: CashMovementRepository,
    private val itemRepository: ItemRepository,
    private val posRepository: PosRepository,
    private val customerRepository: CustomerRepository,
    private val context: Context,
    private val preconditionsValidator: FiscalPreconditionsValidator,
    private val fiscalQueue: FiscalQueueRepository
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(InvoiceViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return InvoiceViewModel(
                repository, fiscalService, cashMovementRepository, itemRepository, posRepository,
                customerRepository, context, preconditionsValidator, fiscalQueue
            ) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
    }
}
