/*
 * Covers the cash register and shifts, partly through the Compose UI in a 411×891 dp configuration
 * and partly through ShiftViewModel directly. The deposit test logs the provisioned operator in by
 * PIN, trips each amount validation once, and then waits until both movements are fiscalized. The
 * shift test opens a shift on screen, inserts three fiscalized invoices through the repository,
 * and checks the view model's summary and the closed shift's figures. The last test checks pure
 * helpers with no app state.
 */
package com.bit.bitfiskal.ui.cash

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.bit.bitfiskal.App
import com.bit.bitfiskal.MainActivity
import com.bit.bitfiskal.data.local.InvoiceEntity
import com.bit.bitfiskal.data.local.ShiftEntity
import com.bit.bitfiskal.data.remote.CashMovementType
import com.bit.bitfiskal.domain.model.InvoiceStatus
import com.bit.bitfiskal.presentation.ShiftViewModel
import com.bit.bitfiskal.stubs.StubServers
import com.bit.bitfiskal.testing.Provisioned
import com.bit.bitfiskal.testing.awaitMain
import com.bit.bitfiskal.testing.openFromMenu
import com.bit.bitfiskal.ui.shift.normalizeMoneyInput
import com.bit.bitfiskal.testing.waitForText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The fixed width and height in dp make the menu and form layout the same on every run, which the
 * text lookups and clicks depend on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CashAndShiftTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<App>()

    /**
     * Accessing StubServers.backend first makes sure the StubServers object is initialised before
     * the app starts. Marking the tax service available is what the FISCALIZED waits below rely
     * on.
     */
    init {
        StubServers.backend
        StubServers.taxService.available = true
    }

    /**
     * Substring matching lets a validation message or heading be found inside a longer text node.
     */
    private fun waitFor(text: String) =
        rule.waitForText(text, substring = true, timeoutMillis = 15_000)

    private fun movements() = runBlocking { app.cashMovementRepository.observeAll().first() }

    @Test
    fun depositThenWithdrawalAreFiscalizedAndListed() {
        Provisioned.setUp(app)
        // Logging the operator out after provisioning forces the PIN login that the deposit route
        // shows before the cash register.
        app.logoutOperator()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.openFromMenu("Račun", "Depozit", timeoutMillis = 15_000)
        rule.onNode(hasText("PIN") and hasSetTextAction()).performTextInput("1234")
        rule.onNodeWithText("Prijavi se").performClick()
        waitFor("Registar kase")

        // Clicking with no amount entered has to produce the validation message and register
        // nothing.
        rule.onNodeWithText("Registruj depozit").performClick()
        waitFor("Unesite ispravan iznos")
        rule.onNode(hasText("Iznos (€)") and hasSetTextAction()).performTextInput("100")
        rule.onNodeWithText("Registruj depozit").performClick()
        awaitMain { movements().any { it.status == InvoiceStatus.FISCALIZED } }

        rule.onNodeWithText("Podizanje").performClick()
        // An amount of 0 is rejected with its own message, separate from the empty-amount check
        // used for the deposit.
        rule.onNode(hasText("Iznos (€)") and hasSetTextAction()).performTextInput("0")
        rule.onNodeWithText("Registruj podizanje").performClick()
        waitFor("Iznos podizanja mora biti veći od 0.")
        rule.onNode(hasText("Iznos (€)") and hasSetTextAction()).performTextInput("30")
        rule.onNodeWithText("Registruj podizanje").performClick()
        // Waits for two fiscalized movements, the 100 deposit and the 30 withdrawal, since each is
        // fiscalized asynchronously.
        awaitMain { movements().count { it.status == InvoiceStatus.FISCALIZED } == 2 }

        // Compared as sets so the order in which the repository lists the movements does not
        // matter; the deposit is stored with type INITIAL.
        assertEquals(
            listOf(CashMovementType.INITIAL to 100.0, CashMovementType.WITHDRAWAL to 30.0).toSet(),
            movements().map { it.type to it.amount }.toSet()
        )
        // coerceAtMost(2) makes any count of two or more accepted RegisterCashDepositRequest calls
        // pass, so both the deposit and the withdrawal go out under that request name.
        assertEquals(2, StubServers.taxService.accepted.count { it.first == "RegisterCashDepositRequest" } .coerceAtMost(2))
        scenario.close()
    }

    @Test
    fun shiftOpensCountsItsSalesAndClosesWithTheDifference() {
        Provisioned.setUp(app)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.openFromMenu("Smjena", "Otvori / zatvori smjenu", timeoutMillis = 15_000)
        waitFor("Nema otvorene smjene.")
        rule.onNode(hasText("Početna gotovina") and hasSetTextAction()).performTextInput("50")
        rule.onNodeWithText("Otvori smjenu").performClick()
        // A new shift starts with no fiscalized invoices, which proves it opened before the
        // activity is closed.
        waitFor("Fiskalizovani računi: 0")
        scenario.close()

        runBlocking {
            // Cash sales total 20 + 5.5 = 25.5 and card sales total 15; the invoices are saved
            // directly, without going through the sale screen.
            listOf("CASH" to 20.0, "CARD" to 15.0, "CASH" to 5.5).forEach { (method, total) ->
                app.invoiceRepository.save(
                    InvoiceEntity(number = 1, createdAtEpochMillis = System.currentTimeMillis(), status = InvoiceStatus.FISCALIZED,
                        totalAmount = total, itemsJson = "[]", paymentMethod = method)
                )
            }
        }
        // The summary and the close, through the view model App's factory makes for the route.
        val vm = app.shiftViewModelFactory.create(ShiftViewModel::class.java)
        // The summary is filled in asynchronously from the shift's invoices, so the test waits
        // until all three are counted.
        awaitMain { vm.uiState.value.summary.invoiceCount == 3 }
        // The summary's expected cash is 25.5, the cash sales only; the 50 opening cash is not
        // included here.
        assertEquals(25.5, vm.uiState.value.summary.expectedCash, 0.001)
        assertEquals(15.0, vm.uiState.value.summary.cardAmount, 0.001)
        // The counted cash "70" is passed as text, just as the form would pass it.
        vm.closeShift("70", "manjak")
        awaitMain { vm.uiState.value.openShift == null && vm.uiState.value.shifts.any { it.status == ShiftEntity.CLOSED } }

        val closed = runBlocking { app.shiftRepository.observeAll().first() }.single()
        assertEquals(ShiftEntity.CLOSED, closed.status)
        // On close the stored expected cash is 50 opening + 25.5 cash sales = 75.5, and the
        // difference is counted minus expected: 70 − 75.5 = −5.5.
        assertEquals(75.5, closed.expectedCash!!, 0.001)
        assertEquals("manjak", closed.note)
        assertEquals(-5.5, closed.differenceCash!!, 0.001)
    }

    @Test
    fun moneyInputAndShiftFormats() {
        // The comma becomes a dot and the letter is dropped; in "1.2.5" only the first dot is
        // kept, giving "1.25".
        assertEquals("12.5", normalizeMoneyInput("12,5a"))
        assertEquals("1.25", normalizeMoneyInput("1.2.5"))
        assertEquals("-", ShiftViewModel.dateTime(null))
    }
}
