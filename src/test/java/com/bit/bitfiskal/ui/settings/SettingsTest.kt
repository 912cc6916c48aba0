/*
 * Covers settings logic: the company profile pushed to the backend and pulled back over a changed
 * local copy, and a second business unit made primary along with a saved operator PIN. It also
 * tests the order helpers for groups and grid buttons. View models come from app factories or
 * straight from DAOs and are observed with awaitMain. The last test calls the top-level helpers
 * with no app state.
 */
package com.bit.bitfiskal.ui.settings

import androidx.compose.runtime.mutableStateListOf
import androidx.test.core.app.ApplicationProvider
import com.bit.bitfiskal.App
import com.bit.bitfiskal.data.local.ItemGroupEntity
import com.bit.bitfiskal.data.local.PosGridButtonEntity
import com.bit.bitfiskal.data.local.ProvisionedBusinessUnitEntity
import com.bit.bitfiskal.presentation.CompanyBankAccountUi
import com.bit.bitfiskal.presentation.CompanyProfileViewModel
import com.bit.bitfiskal.stubs.StubServers
import com.bit.bitfiskal.testing.Provisioned
import com.bit.bitfiskal.testing.awaitMain
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Company profile push and pull, the primary business unit and PINs, the POS grid order. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = ApplicationProvider.getApplicationContext<App>()

    init {
        StubServers.backend
    }

    @Test
    fun companyProfileIsPushedAndPulledBack() {
        Provisioned.setUp(app)
        val vm = app.companyProfileViewModelFactory.create(CompanyProfileViewModel::class.java)
        vm.load()
        awaitMain { vm.profile.value != null }
        vm.onAddressChanged("Bulevar 7")
        // An empty account is added first, so the updates that follow have index 0 to change.
        vm.addBankAccount()
        vm.updateBankAccount(0, CompanyBankAccountUi(accountNumber = "510-1234-56"))
        // The bank's name typed key by key, as the screen hands each change on.
        "Prva banka ".forEach { key ->
            val account = CompanyProfileViewModel.parseBankAccounts(vm.profile.value?.bankAccountsJson).single()
            // The account is parsed again from the profile JSON for each key, so every update
            // builds on the name stored by the previous one. The trailing space typed last is gone
            // in the assertion after the pull.
            vm.updateBankAccount(0, account.copy(bankName = account.bankName + key))
        }
        vm.saveLocalAndPush()
        awaitMain { vm.message.value == "Podaci su sačuvani i poslati na server." }

        // The local copy is changed directly in the repository, so only the pull can bring back
        // the address pushed earlier.
        runBlocking { app.companyProfileRepository.save(vm.profile.value!!.copy(address = "Stara adresa")) }
        vm.pullFromServer()
        awaitMain { vm.message.value == "Podaci su povučeni sa servera." }
        assertEquals("Bulevar 7", vm.profile.value?.address)
        val account = CompanyProfileViewModel.parseBankAccounts(vm.profile.value?.bankAccountsJson).single()
        assertEquals("510-1234-56" to "Prva banka", account.accountNumber to account.bankName)
    }

    @Test
    fun anotherUnitBecomesPrimaryAndAPinIsSaved() {
        Provisioned.setUp(app)
        runBlocking {
            app.db.provisionedBusinessUnitDao().insertAll(listOf(ProvisionedBusinessUnitEntity(2, "Filijala", "fi123ab456", null, null, isActive = true, isPrimary = false)))
        }
        val db = app.db
        val vm = FiscalSettingsViewModel(
            db.provisionedBusinessUnitDao(), db.operatorDao(), db.provisionedEnuDao(), db.provisionedCertificateDao(),
            app.provisioningRepository, app.provisioningStore, app
        )
        vm.onPrimaryBusinessUnitSelected(2)
        // The choice must reach both the DAO's primary flag and the code kept in the provisioning
        // store.
        awaitMain { runBlocking { db.provisionedBusinessUnitDao().getPrimaryActiveBusinessUnit()?.id } == 2L }
        awaitMain { app.provisioningStore.getBusinessUnitCode() == "fi123ab456" }

        val operator = runBlocking { db.operatorDao().getOperatorByUsername("ana")!! }
        // onOperatorPinChanged comes first, as the screen would call it, and saveOperatorPin
        // follows with the same operator.
        vm.onOperatorPinChanged(operator.id, "9999")
        vm.saveOperatorPin(operator)
        awaitMain { runBlocking { db.operatorDao().getActiveOperatorByPin("9999") }?.id == operator.id }
    }

    @Test
    fun gridOrderIsNormalisedBeforeSaving() {
        val groups = mutableStateListOf(
            ItemGroupEntity(id = 5, name = "B", isVisible = true, orderIndex = 7, updatedAtEpochMillis = 0),
            ItemGroupEntity(id = 6, name = "A", isVisible = true, orderIndex = 2, updatedAtEpochMillis = 0)
        )
        // Indices 7 and 2 become consecutive from 0; the assert does not check which group gets
        // which.
        normalizeGroupOrder(groups)
        assertEquals(listOf(0, 1), groups.map { it.orderIndex })
        // The arguments are group id, item id and order index, as the asserts read them.
        val buttons = mutableStateListOf(PosGridButtonEntity(1, 10, 4), PosGridButtonEntity(1, 11, 9))
        // Moving item 11 up by one puts it first. Normalising then renumbers the list 0, 1 and
        // sets every button's group to 3.
        moveButton(buttons, buttons[1], -1)
        normalizeButtonOrder(buttons, 3)
        assertEquals(listOf(11L to 0, 10L to 1), buttons.map { it.itemId to it.orderIndex })
        assertEquals(setOf(3L), buttons.map { it.groupId }.toSet())
    }
}
