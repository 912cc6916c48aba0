/*
 * Keeps sorted, observable lists of item groups and units of measure for a screen, and sends edits
 * to the repository. Two collectors started at construction copy each repository stream into a
 * state flow, sorted by orderIndex, so a write becomes visible only when the repository emits
 * again. Every write runs in viewModelScope and reports its outcome as text in message, which the
 * screen shows and then resets with clearMessage. Reordering builds a whole new list from the
 * current state and hands it to the repository.
 */
package com.bit.bitfiskal.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bit.bitfiskal.data.local.ItemGroupEntity
import com.bit.bitfiskal.data.local.UnitOfMeasureEntity
import com.bit.bitfiskal.data.repository.CatalogMetaRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class CatalogMetaViewModel(
    private val repository: CatalogMetaRepository
) : ViewModel() {

    private val _groups = MutableStateFlow<List<ItemGroupEntity>>(emptyList())
    val groups: StateFlow<List<ItemGroupEntity>> = _groups

    private val _units = MutableStateFlow<List<UnitOfMeasureEntity>>(emptyList())
    val units: StateFlow<List<UnitOfMeasureEntity>> = _units

    /**
     * Holds the latest success or error text; null means there is nothing to show.
     */
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message

    init {
        viewModelScope.launch {
            // Collectors run until viewModelScope is cancelled; sortedBy is stable, so entries
            // with equal orderIndex keep the repository's order.
            repository.observeGroups().collect { list ->
                _groups.value = list.sortedBy { it.orderIndex }
            }
        }

        viewModelScope.launch {
            repository.observeUnits().collect { list ->
                _units.value = list.sortedBy { it.orderIndex }
            }
        }
    }

    fun clearMessage() {
        _message.value = null
    }

    fun saveGroup(
        id: Long?,
        name: String,
        orderIndex: Int,
        isVisible: Boolean,
        onDone: () -> Unit = {}
    ) {
        viewModelScope.launch {
            try {
                repository.saveGroup(id, name, orderIndex, isVisible)
                _message.value = "Grupa je sačuvana."
                // Called only after a successful save; on failure the callback is skipped and only
                // the message changes.
                onDone()
            } catch (e: Exception) {
                // Falls back to a fixed text when the exception carries no message.
                _message.value = e.message ?: "Greška pri snimanju grupe."
            }
        }
    }

    fun deleteGroup(id: Long) {
        viewModelScope.launch {
            try {
                repository.deleteGroup(id)
                _message.value = "Grupa je obrisana."
            } catch (e: Exception) {
                _message.value = e.message ?: "Greška pri brisanju grupe."
            }
        }
    }

    fun saveUnit(
        id: Long?,
        code: String,
        name: String,
        orderIndex: Int,
        previousCode: String? = null,
        onDone: () -> Unit = {}
    ) {
        viewModelScope.launch {
            try {
                // previousCode is passed through unchanged and defaults to null.
                repository.saveUnit(id, code, name, orderIndex, previousCode)
                _message.value = "Jedinica mjere je sačuvana."
                onDone()
            } catch (e: Exception) {
                _message.value = e.message ?: "Greška pri snimanju jedinice mjere."
            }
        }
    }

    fun deleteUnit(id: Long) {
        viewModelScope.launch {
            try {
                repository.deleteUnit(id)
                _message.value = "Jedinica mjere je obrisana."
            } catch (e: Exception) {
                _message.value = e.message ?: "Greška pri brisanju jedinice mjere."
            }
        }
    }

    /**
     * The new value is the negation of the flag on the passed entity, so a stale copy flips from
     * its own old value.
     */
    fun toggleGroupVisible(group: ItemGroupEntity) = launchWrite { repository.setGroupVisible(group.id, !group.isVisible) }

    fun toggleUnitActive(unit: UnitOfMeasureEntity) = launchWrite { repository.setUnitActive(unit.id, !unit.isActive) }

    fun moveGroupUp(group: ItemGroupEntity) = moveGroup(group, -1)
    fun moveGroupDown(group: ItemGroupEntity) = moveGroup(group, 1)
    fun moveUnitUp(unit: UnitOfMeasureEntity) = moveUnit(unit, -1)
    fun moveUnitDown(unit: UnitOfMeasureEntity) = moveUnit(unit, 1)

    private fun moveGroup(group: ItemGroupEntity, step: Int) {
        // A null result at either end of the list means nothing is written and no message is set.
        moved(_groups.value, group, step)?.let { launchWrite { repository.reorderGroups(it) } }
    }

    private fun moveUnit(unit: UnitOfMeasureEntity, step: Int) {
        moved(_units.value, unit, step)?.let { launchWrite { repository.reorderUnits(it) } }
    }

    /**
     * Success is silent here; message changes only when the block throws.
     */
    private fun launchWrite(block: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                block()
            } catch (e: Exception) {
                _message.value = e.message ?: "Greška pri snimanju."
            }
        }
    }

    companion object {
        /** The list with [entry] moved [step] places, or null when it cannot move that way. */
        fun <T> moved(list: List<T>, entry: T, step: Int): List<T>? {
            // Finds the first element equal to entry, or -1 when it is absent.
            val from = list.indexOf(entry)
            val to = from + step
            if (from < 0 || to !in list.indices) return null
            // removeAt runs before add, and to stays a valid insert index after removal; for
            // example, moving C with step -1 in [A, B, C] gives from 2, to 1, then [A, B] and
            // finally [A, C, B].
            return list.toMutableList().apply { add(to, removeAt(from)) }
        }
    }
}
