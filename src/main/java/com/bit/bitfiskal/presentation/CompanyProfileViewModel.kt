/*
 * Holds a company profile for editing and moves it between local storage and a server, exposing
 * the profile, a busy flag and a user message as state flows. The profile is replaced by a copy on
 * each field edit. Bank accounts are kept inside the profile as a JSON array string, so each
 * bank-account operation parses the string into a list, changes the list and writes it back. The
 * profile stays null until load completes, and until then all edits, saves and pushes do nothing.
 */
package com.bit.bitfiskal.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bit.bitfiskal.data.local.CompanyProfileEntity
import com.bit.bitfiskal.data.repository.CompanyProfileRepository
import com.bit.bitfiskal.sync.CompanyProfileSyncManager
import com.bit.bitfiskal.sync.CompanyProfileSyncResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class CompanyProfileViewModel(
    private val repository: CompanyProfileRepository,
    private val syncManager: CompanyProfileSyncManager
) : ViewModel() {
    /**
     * Because edits use `?.copy`, any edit made while this is null stays null and is dropped.
     */
    private val _profile = MutableStateFlow<CompanyProfileEntity?>(null)
    val profile: StateFlow<CompanyProfileEntity?> = _profile

    /**
     * Set to true by each server operation and reset in its finally block, whether the operation
     * succeeds, fails or throws.
     */
    private val _isBusy = MutableStateFlow(false)
    val isBusy: StateFlow<Boolean> = _isBusy

    /**
     * A message stays set until clearMessage is called or the next operation replaces it.
     */
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message

    /**
     * The load runs asynchronously, so edits made before it finishes are overwritten when the
     * stored row arrives.
     */
    fun load() {
        viewModelScope.launch {
            _profile.value = repository.get()
        }
    }

    fun clearMessage() {
        _message.value = null
    }

    fun onAddressChanged(value: String) {
        _profile.value = _profile.value?.copy(address = value)
    }

    fun onMunicipalityChanged(value: String) {
        _profile.value = _profile.value?.copy(municipality = value)
    }

    fun onPhone1Changed(value: String) {
        _profile.value = _profile.value?.copy(phone1 = value)
    }

    fun onPhone2Changed(value: String) {
        _profile.value = _profile.value?.copy(phone2 = value)
    }

    fun onEmailChanged(value: String) {
        _profile.value = _profile.value?.copy(email = value)
    }

    fun onWebsiteChanged(value: String) {
        _profile.value = _profile.value?.copy(website = value)
    }

    /**
     * Stores the raw text without checking it. Text that is not a JSON array later parses as an
     * empty list, and normalization then saves no accounts.
     */
    fun onBankAccountsChanged(value: String) {
        _profile.value = _profile.value?.copy(bankAccountsJson = value)
    }

    fun addBankAccount() {
        val current = _profile.value ?: return
        val items = parseBankAccounts(current.bankAccountsJson).toMutableList()
        // A new blank row becomes primary only when no row is primary yet, so the first account
        // added to an empty list is primary.
        items.add(CompanyBankAccountUi(isPrimary = items.none { it.isPrimary }))
        _profile.value = current.copy(bankAccountsJson = bankAccountsToJson(items))
    }

    fun updateBankAccount(index: Int, updated: CompanyBankAccountUi) {
        val current = _profile.value ?: return
        val items = parseBankAccounts(current.bankAccountsJson).toMutableList()
        if (index !in items.indices) return
        items[index] = updated
        // Marking a row primary clears the flag on all other rows. Unmarking the only primary row
        // leaves no primary, and normalization assigns one at save time.
        if (updated.isPrimary) {
            for (i in items.indices) {
                items[i] = items[i].copy(isPrimary = i == index)
            }
        }
        _profile.value = current.copy(bankAccountsJson = bankAccountsToJson(items))
    }

    fun removeBankAccount(index: Int) {
        val current = _profile.value ?: return
        val items = parseBankAccounts(current.bankAccountsJson).toMutableList()
        if (index !in items.indices) return
        val removedWasPrimary = items[index].isPrimary
        items.removeAt(index)
        // The first remaining row takes over the primary flag. For example, removing index 1 from
        // [A, B(primary), C] gives [A(primary), C].
        if (removedWasPrimary && items.isNotEmpty()) {
            items[0] = items[0].copy(isPrimary = true)
        }
        _profile.value = current.copy(bankAccountsJson = bankAccountsToJson(items))
    }

    fun saveLocalAndPush() {
        viewModelScope.launch {
            // This return happens before the busy flag is set, so a missing profile never shows as
            // busy.
            val current = _profile.value ?: return@launch
            _isBusy.value = true
            try {
                // The local row is written before the push is attempted, so a failed push still
                // leaves the edit stored.
                repository.save(
                    current.copy(
                        bankAccountsJson = normalizeBankAccountsJson(current.bankAccountsJson),
                        updatedAtEpochMillis = System.currentTimeMillis()
                    )
                )
                // Reloads the stored row so the state shows exactly what was persisted, including
                // the normalized accounts and the timestamp.
                _profile.value = repository.get()
                // When the error has no message, its code is shown instead.
                _message.value = when (val r = syncManager.pushProfile()) {
                    is CompanyProfileSyncResult.Success -> "Podaci su sačuvani i poslati na server."
                    is CompanyProfileSyncResult.Error -> "Lokalno sačuvano, ali slanje nije uspjelo: ${r.message ?: r.code}"
                }
            } catch (e: Exception) {
                _message.value = e.message ?: "Greška pri čuvanju."
            } finally {
                _isBusy.value = false
            }
        }
    }

    /**
     * Saves and pushes the same way as saveLocalAndPush but uses different messages. Here the busy
     * flag is set before the null check, and the finally block still clears it on the early
     * return.
     */
    fun pushToServer() {
        viewModelScope.launch {
            _isBusy.value = true
            try {
                val current = _profile.value ?: return@launch
                repository.save(
                    current.copy(
                        bankAccountsJson = normalizeBankAccountsJson(current.bankAccountsJson),
                        updatedAtEpochMillis = System.currentTimeMillis()
                    )
                )
                _profile.value = repository.get()
                _message.value = when (val result = syncManager.pushProfile()) {
                    is CompanyProfileSyncResult.Success -> "Podaci su poslati na server."
                    is CompanyProfileSyncResult.Error -> result.message ?: result.code
                }
            } catch (e: Exception) {
                _message.value = e.message ?: "Greška pri slanju."
            } finally {
                _isBusy.value = false
            }
        }
    }

    fun pullFromServer() {
        viewModelScope.launch {
            _isBusy.value = true
            try {
                // The profile is reloaded only on success, and any unsaved local edits are then
                // replaced by the pulled data.
                _message.value = when (val result = syncManager.pullProfile()) {
                    is CompanyProfileSyncResult.Success -> {
                        _profile.value = repository.get()
                        "Podaci su povučeni sa servera."
                    }
                    is CompanyProfileSyncResult.Error -> result.message ?: result.code
                }
            } catch (e: Exception) {
                _message.value = e.message ?: "Greška pri povlačenju."
            } finally {
                _isBusy.value = false
            }
        }
    }

    /**
     * Trims each value (typing keeps its spaces until the save), drops rows whose account number,
     * IBAN and bank name are all blank, then leaves exactly one primary when any rows remain. For
     * example, [blank, B, C(primary), D(primary)] becomes [B, C(primary), D].
     */
    private fun normalizeBankAccountsJson(json: String?): String {
        val items = parseBankAccounts(json)
            .map { it.copy(accountNumber = it.accountNumber.trim(), iban = it.iban.trim(), bankName = it.bankName.trim()) }
            .filter { it.accountNumber.isNotBlank() || it.iban.isNotBlank() || it.bankName.isNotBlank() }
            .toMutableList()
        // If no row is primary, the first row becomes primary. For example, [B, C] becomes
        // [B(primary), C].
        if (items.isNotEmpty() && items.none { it.isPrimary }) {
            items[0] = items[0].copy(isPrimary = true)
        }
        // Ensure only one primary
        var seenPrimary = false
        // The first primary row in list order keeps the flag, and every later one is cleared.
        for (i in items.indices) {
            if (items[i].isPrimary) {
                if (seenPrimary) items[i] = items[i].copy(isPrimary = false) else seenPrimary = true
            }
        }
        return bankAccountsToJson(items)
    }

    companion object {
        /**
         * Returns an empty list for null or blank input, and also for any parse failure, because
         * runCatching swallows the exception. Object entries are read field by field. Any other
         * entry is treated as a bare account number.
         */
        fun parseBankAccounts(json: String?): List<CompanyBankAccountUi> {
            if (json.isNullOrBlank()) return emptyList()
            return runCatching {
                val arr = JSONArray(json)
                buildList {
                    for (i in 0 until arr.length()) {
                        val value = arr.opt(i)
                        when (value) {
                            is JSONObject -> {
                                add(
                                    CompanyBankAccountUi(
                                        id = value.optLong("id").takeIf { it > 0L },
                                        accountNumber = value.optString("account_number"),
                                        iban = value.optString("iban"),
                                        bankName = value.optString("bank_name"),
                                        isPrimary = value.optInt("is_primary", 0) == 1
                                    )
                                )
                            }
                            else -> {
                                // optString gives the string form of a non-object entry, so a
                                // number such as 123 becomes the account number "123".
                                val legacy = arr.optString(i).trim()
                                if (legacy.isNotBlank()) {
                                    add(
                                        CompanyBankAccountUi(
                                            accountNumber = legacy,
                                            isPrimary = isEmpty()
                                        )
                                    )
                                }
                            }
                        }
                    }
                }
            }.getOrElse { emptyList() }
        }

        /**
         * Writes the same keys that parseBankAccounts reads, with is_primary as 1 or 0, so a list
         * survives a parse-and-serialize round trip.
         */
        fun bankAccountsToJson(accounts: List<CompanyBankAccountUi>): String {
            val arr = JSONArray()
            accounts.forEach { ui ->
                arr.put(
                    JSONObject().apply {
                        // The "id" key is omitted for rows with no id, which parseBankAccounts
                        // reads back as null.
                        ui.id?.let { put("id", it) }
                        put("account_number", ui.accountNumber)
                        put("iban", ui.iban)
                        put("bank_name", ui.bankName)
                        put("is_primary", if (ui.isPrimary) 1 else 0)
                    }
                )
            }
            return arr.toString()
        }
    }
}
