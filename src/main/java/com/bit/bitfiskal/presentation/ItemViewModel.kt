/*
 * Holds the state behind an item list and item editor. The four filter flows are combined, and
 * each change switches through flatMapLatest to a fresh repository query, so only the newest
 * filter's results reach items. Active units of measure are collected from init for the
 * ViewModel's lifetime. The company profile is read at creation and on each refreshCompanyProfile
 * call to set the VAT flag. Writes run in viewModelScope and report their outcome through message,
 * which stays set until clearMessage resets it.
 */
package com.bit.bitfiskal.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.bit.bitfiskal.data.local.ItemEntity
import com.bit.bitfiskal.data.local.ItemGroupEntity
import com.bit.bitfiskal.data.local.UnitOfMeasureDao
import com.bit.bitfiskal.data.local.UnitOfMeasureEntity
import com.bit.bitfiskal.data.repository.CompanyProfileRepository
import com.bit.bitfiskal.data.repository.ItemRepository
import com.bit.bitfiskal.data.repository.PosRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ItemViewModel(
    private val itemRepository: ItemRepository,
    private val posRepository: PosRepository,
    private val companyProfileRepository: CompanyProfileRepository,
    private val unitOfMeasureDao: UnitOfMeasureDao
) : ViewModel() {

    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query

    private val _onlyActive = MutableStateFlow(true)
    val onlyActive: StateFlow<Boolean> = _onlyActive

    private val _selectedGroupId = MutableStateFlow<Long?>(null)
    val selectedGroupId: StateFlow<Long?> = _selectedGroupId

    private val _selectedItemType = MutableStateFlow<String?>(null)
    val selectedItemType: StateFlow<String?> = _selectedItemType

    private val _units = MutableStateFlow<List<UnitOfMeasureEntity>>(emptyList())
    val units: StateFlow<List<UnitOfMeasureEntity>> = _units

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message

    // Podrazumevana stopa PDV: 21 za PDV obveznike, 0 inače.
    private val _isVatRegistered = MutableStateFlow(false)
    val isVatRegistered: StateFlow<Boolean> = _isVatRegistered
    /** Follows the flag, so it holds "21" once a VAT-registered profile has loaded. */
    val defaultVatRateText: StateFlow<String> = _isVatRegistered
        .map { if (it) "21" else "0" }
        .stateIn(viewModelScope, SharingStarted.Eagerly, "0")

    /**
     * WhileSubscribed(5_000) keeps the query running for five seconds after the last collector
     * leaves, so a brief resubscription reuses it instead of restarting it.
     */
    val groups: StateFlow<List<ItemGroupEntity>> = posRepository.observeGroups()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * The query is trimmed and a null type becomes "ALL" before reaching the repository. For
     * example, setQuery(" milk ") with no type selected queries "milk" with "ALL".
     */
    val items: StateFlow<List<ItemEntity>> = combine(
        _query,
        _onlyActive,
        _selectedGroupId,
        _selectedItemType
    ) { query, onlyActive, groupId, itemType ->
        ItemFilterState(
            query,
            onlyActive,
            groupId,
            itemType
        )
    }
        .flatMapLatest { state ->
            itemRepository.observeFilteredItems(
                state.query.trim(),
                state.onlyActive,
                state.groupId,
                state.itemType ?: "ALL"
            )
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    init {
        refreshCompanyProfile()

        // Each emission replaces the whole list, re-sorted by orderIndex.
        viewModelScope.launch {
            unitOfMeasureDao.observeActive().collect { units ->
                _units.value = units.sortedBy { it.orderIndex }
            }
        }
    }

    fun refreshCompanyProfile() {
        viewModelScope.launch {
            val profile = companyProfileRepository.get()
            // A missing profile counts the same as a false flag, so the default rate stays "0".
            _isVatRegistered.value = profile?.isVatRegistered == true
        }
    }

    /**
     * Reads the flag synchronously, so it returns "0" until the launched profile read has
     * completed.
     */
    fun getDefaultVatRateText(): String {
        return if (_isVatRegistered.value) "21" else "0"
    }

    fun setQuery(value: String) { _query.value = value }
    fun setOnlyActive(value: Boolean) { _onlyActive.value = value }

    fun setGroup(groupId: Long?) {
        _selectedGroupId.value = groupId
    }

    fun setItemType(itemType: String?) {
        _selectedItemType.value = itemType
    }

    /**
     * These are the same values the flows start with, so the list returns to its initial query.
     */
    fun resetListFilters() {
        _query.value = ""
        _onlyActive.value = true
        _selectedGroupId.value = null
        _selectedItemType.value = null
    }

    fun clearMessage() {
        _message.value = null
    }

    fun save(item: ItemEntity, onSaved: (Long) -> Unit = {}) {
        viewModelScope.launch {
            try {
                val typedGroupName = item.groupName?.trim().orEmpty()
                // A null or blank group name detaches the item from any group. Otherwise the group
                // found or created by ensureGroup supplies both id and name, so the stored name is
                // the group's own and not the typed text.
                val itemWithGroup = if (typedGroupName.isBlank()) {
                    item.copy(groupId = null, groupName = null)
                } else {
                    val group = posRepository.ensureGroup(typedGroupName)
                    item.copy(groupId = group.id, groupName = group.name)
                }
                val id = itemRepository.save(itemWithGroup)
                _message.value = "Artikal/usluga je sačuvan."
                // Runs only after a successful save; on any exception the callback is skipped and
                // the message shows the error text or a fallback.
                onSaved(id)
            } catch (e: Exception) {
                _message.value = e.message ?: "Greška pri snimanju."
            }
        }
    }

    fun setActive(itemId: Long, active: Boolean) {
        viewModelScope.launch {
            try {
                itemRepository.setActive(itemId, active)
                // The success message follows the requested state, not a value read back.
                _message.value = if (active) "Stavka je aktivirana." else "Stavka je deaktivirana."
            } catch (e: Exception) {
                _message.value = e.message ?: "Greška pri izmjeni statusa."
            }
        }
    }

    fun loadItem(itemId: Long, onLoaded: (ItemEntity?) -> Unit) {
        viewModelScope.launch {
            // Unlike save, this has no try/catch, and it hands the nullable result straight to the
            // callback.
            onLoaded(itemRepository.getById(itemId))
        }
    }
}
