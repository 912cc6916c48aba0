/*
 * Holds the customer list and the state of the customer edit form for the UI. On creation it
 * subscribes to the repository's customer stream and republishes each list through customers.
 * saveCustomer cleans and checks the raw form strings on the caller's thread and reports the first
 * failed rule through message. If all checks pass, it inserts the entity in a coroutine while
 * isSaving is true. message keeps its last text until clearMessage is called.
 */
package com.bit.bitfiskal.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.bit.bitfiskal.data.local.CustomerEntity
import com.bit.bitfiskal.data.repository.CustomerRepository
import com.bit.bitfiskal.util.SepCountryCodes

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class CustomerViewModel(
    private val repository: CustomerRepository
) : ViewModel() {

    private val _customers = MutableStateFlow<List<CustomerEntity>>(emptyList())
    val customers: StateFlow<List<CustomerEntity>> = _customers.asStateFlow()

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    private val _isSaving = MutableStateFlow(false)
    val isSaving: StateFlow<Boolean> = _isSaving.asStateFlow()

    /**
     * The collection runs until viewModelScope is cancelled, so customers follows each list the
     * repository emits and stays empty before the first one.
     */
    init {
        viewModelScope.launch {
            repository.observeAll().collect { customers ->
                _customers.value = customers
            }
        }
    }

    fun clearMessage() {
        _message.value = null
    }

    fun saveCustomer(
        existingId: Long? = null,
        name: String,
        pib: String,
        address: String,
        city: String,
        country: String,
        email: String,
        phone: String,
        discountPercent: String,
        paymentDueDays: String,
        isActive: Boolean = true,
        onDone: (() -> Unit)? = null
    ) {
        val cleanName = name.trim()
        // Only digits are kept, so "12-345-678" becomes "12345678" and passes the 8-digit rule
        // below.
        val cleanPib = pib.filter { it.isDigit() }
        val cleanCountry = SepCountryCodes.normalize(country)

        if (cleanName.isBlank()) {
            _message.value = "Naziv kupca je obavezan."
            return
        }

        // A blank PIB is allowed and is saved as null; any length other than 8 or 13 digits is
        // rejected.
        if (cleanPib.isNotBlank() && cleanPib.length != 8 && cleanPib.length != 13) {
            _message.value = "PIB / JMBG mora imati 8 ili 13 cifara."
            return
        }

        if (!SepCountryCodes.isValid(cleanCountry)) {
            _message.value = "Država mora biti važeći ISO alpha-3 kod, npr. MNE."
            return
        }

        // A comma decimal separator is accepted and a blank field means no discount: "12,5" parses
        // to 12.5 and "" to 0.0.
        val rabat = discountPercent
            .replace(',', '.')
            .trim()
            .ifBlank { "0" }
            .toDoubleOrNull()

        if (rabat == null || rabat < 0.0 || rabat > 100.0) {
            _message.value = "Rabat mora biti broj od 0 do 100."
            return
        }

        val valutaDana = paymentDueDays
            .trim()
            .ifBlank { "0" }
            .toIntOrNull()

        // Only whole days pass: "30" is accepted, "1.5" fails toIntOrNull and "3651" fails the
        // upper bound.
        if (valutaDana == null || valutaDana < 0 || valutaDana > 3650) {
            _message.value = "Valuta mora biti broj dana od 0 do 3650."
            return
        }

        // Validation failures return before this launch, so isSaving is raised only for real save
        // attempts, and the finally block lowers it after both success and error.
        viewModelScope.launch {
            _isSaving.value = true

            try {
                val timestamp = System.currentTimeMillis()

                // A new customer takes the current millis as id. An edit keeps existingId, and
                // updatedAtEpochMillis is set to now.
                repository.insert(
                    CustomerEntity(
                        id = existingId ?: timestamp,
                        name = cleanName,
                        pib = cleanPib.ifBlank { null },
                        address = address.trim().ifBlank { null },
                        city = city.trim().ifBlank { null },
                        country = cleanCountry,
                        email = email.trim().ifBlank { null },
                        phone = phone.trim().ifBlank { null },
                        discountPercent = rabat,
                        paymentDueDays = valutaDana,
                        isActive = isActive,
                        updatedAtEpochMillis = timestamp
                    )
                )

                _message.value = if (existingId == null) {
                    "Kupac je sačuvan."
                } else {
                    "Kupac je izmijenjen."
                }

                // onDone runs only after the insert returned without throwing; a failure skips it
                // and shows the exception message instead.
                onDone?.invoke()
            } catch (e: Exception) {
                _message.value = "Greška pri snimanju kupca: ${e.message}"
            } finally {
                _isSaving.value = false
            }
        }
    }
}
