/*
 * Backs a fiscal settings screen by merging four DAO flows with in-memory PIN drafts, a busy flag
 * and a one-shot message into one StateFlow, which stays shared for five seconds after its last
 * collector leaves. Each user action runs in viewModelScope, sets busy around its work, and
 * reports the outcome or the exception text through message, which the UI resets with
 * clearMessage. PIN edits live only in editedPins until saveOperatorPin writes them to the DAO and
 * drops the draft.
 */
package com.bit.bitfiskal.ui.settings

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bit.bitfiskal.App
import com.bit.bitfiskal.data.device.DeviceIdProvider
import com.bit.bitfiskal.data.local.OperatorDao
import com.bit.bitfiskal.data.local.OperatorEntity
import com.bit.bitfiskal.data.local.ProvisionedBusinessUnitDao
import com.bit.bitfiskal.data.local.ProvisionedBusinessUnitEntity
import com.bit.bitfiskal.data.local.ProvisionedCertificateDao
import com.bit.bitfiskal.data.local.ProvisionedCertificateEntity
import com.bit.bitfiskal.data.local.ProvisionedEnuDao
import com.bit.bitfiskal.data.local.ProvisionedEnuEntity
import com.bit.bitfiskal.data.local.ProvisioningStore
import com.bit.bitfiskal.data.repository.ProvisioningRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

class FiscalSettingsViewModel(
    private val businessUnitDao: ProvisionedBusinessUnitDao,
    private val operatorDao: OperatorDao,
    private val enuDao: ProvisionedEnuDao,
    private val certificateDao: ProvisionedCertificateDao,
    private val provisioningRepository: ProvisioningRepository,
    private val provisioningStore: ProvisioningStore,
    private val appContext: Context
) : ViewModel() {

    /**
     * Drafts are keyed by operator id. An entry overrides the stored pinCode even when it is an
     * empty string, because the override falls back only on a missing key: stored "1234" with
     * draft "" shows "".
     */
    private val editedPins = MutableStateFlow<Map<Long, String>>(emptyMap())
    private val busy = MutableStateFlow(false)
    private val message = MutableStateFlow<String?>(null)

    /**
     * The inner combine emits nothing until all four DAO flows have emitted once. Until then, and
     * while nobody collects, the initial FiscalSettingsUiState() is exposed.
     */
    val uiState: StateFlow<FiscalSettingsUiState> = combine(
        combine(
            businessUnitDao.observeAll(),
            operatorDao.observeAll(),
            enuDao.observeAll(),
            certificateDao.observe()
        ) { businessUnits, operators, enuList, certificate ->
            BaseFiscalData(businessUnits, operators, enuList, certificate)
        },
        editedPins
    ) { base, pins ->
        DraftFiscalData(
            businessUnits = base.businessUnits,
            operators = base.operators.map { operator ->
                operator.copy(pinCode = pins[operator.id] ?: operator.pinCode)
            },
            enuList = base.enuList,
            certificate = base.certificate
        )
    }.combine(busy) { state, isBusy ->
        state to isBusy
    }.combine(message) { stateAndBusy, currentMessage ->
        FiscalSettingsUiState(
            businessUnits = stateAndBusy.first.businessUnits,
            operators = stateAndBusy.first.operators,
            enuList = stateAndBusy.first.enuList,
            certificate = stateAndBusy.first.certificate,
            isBusy = stateAndBusy.second,
            message = currentMessage
        )
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        FiscalSettingsUiState()
    )

    fun clearMessage() {
        message.value = null
    }

    /**
     * The steps run in sequence, so a failure stops the later ones and shows its message, while
     * earlier writes stay in place. A failed cast to App is caught like any other exception.
     */
    fun onPrimaryBusinessUnitSelected(unitId: Long) {
        viewModelScope.launch {
            try {
                busy.value = true
                businessUnitDao.replacePrimary(unitId)
                provisioningRepository.syncActiveFiscalConfigToStore()
                (appContext.applicationContext as App).refreshFiscalRuntime()
                message.value = "Primarna poslovna jedinica je ažurirana."
            } catch (exception: Exception) {
                message.value = exception.message ?: "Greška pri izboru primarne poslovne jedinice."
            } finally {
                busy.value = false
            }
        }
    }

    fun onOperatorPinChanged(operatorId: Long, value: String) {
        // A copied map is assigned so the StateFlow gets a new value. Mutating the current
        // instance in place would compare equal to itself and emit nothing.
        editedPins.value = editedPins.value.toMutableMap().apply { put(operatorId, value) }
    }

    fun saveOperatorPin(operator: OperatorEntity) {
        // The PIN is captured before launching, so later keystrokes are not saved by this call.
        // With no draft, the stored PIN is written back unchanged, and a blank PIN is stored as
        // null.
        val pin = editedPins.value[operator.id] ?: operator.pinCode.orEmpty()
        viewModelScope.launch {
            busy.value = true
            try {
                operatorDao.updatePin(operator.id, pin.ifBlank { null })
                // Dropping the draft lets uiState fall back to the PIN now stored for this
                // operator.
                editedPins.value = editedPins.value.toMutableMap().apply { remove(operator.id) }
                message.value = "PIN je sačuvan lokalno."
            } catch (exception: Exception) {
                message.value = exception.message ?: "Greška pri čuvanju PIN-a."
            } finally {
                busy.value = false
            }
        }
    }

    fun pullFiscalData() {
        // The work runs on IO, and every write to the state flows switches to Main first. The
        // finally block still runs after each return@launch.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                withContext(Dispatchers.Main) { busy.value = true }
                val key = provisioningStore.getLicenseKey().orEmpty()
                val deviceId = DeviceIdProvider.getDeviceId(appContext)
                // If either the license key or the device id is blank, nothing is sent to the
                // server.
                if (key.isBlank() || deviceId.isBlank()) {
                    withContext(Dispatchers.Main) {
                        message.value = "Licenca ili uređaj nijesu inicijalizovani."
                        busy.value = false
                    }
                    return@launch
                }

                val response = provisioningRepository.provisionDevice(key, deviceId)
                // A value of 1 returns before anything is persisted, so local data stays as it
                // was.
                if (response.no_changes == 1) {
                    withContext(Dispatchers.Main) { message.value = "Nema promjena na serveru." }
                    return@launch
                }

                // The response is persisted whatever its status. Only the message differs: the OK
                // text, or else the server's message or a fallback.
                provisioningRepository.persistProvisioningToCurrentDb(response)
                withContext(Dispatchers.Main) {
                    message.value = if (response.status == "OK") {
                        "Fiskalni podaci su povučeni sa servera."
                    } else {
                        response.message ?: "Provisioning nije uspio."
                    }
                }
            } catch (exception: Exception) {
                withContext(Dispatchers.Main) {
                    message.value = "Greška: ${exception.message}"
                }
            } finally {
                withContext(Dispatchers.Main) { busy.value = false }
            }
        }
    }

    /**
     * Holds the DAO snapshot as emitted. DraftFiscalData has the same shape after the PIN drafts
     * have been applied to the operators.
     */
    private data class BaseFiscalData(
        val businessUnits: List<ProvisionedBusinessUnitEntity>,
        val operators: List<OperatorEntity>,
        val enuList: List<ProvisionedEnuEntity>,
        val certificate: ProvisionedCertificateEntity?
    )

    private data class DraftFiscalData(
        val businessUnits: List<ProvisionedBusinessUnitEntity>,
        val operators: List<OperatorEntity>,
        val enuList: List<ProvisionedEnuEntity>,
        val certificate: ProvisionedCertificateEntity?
    )
}
