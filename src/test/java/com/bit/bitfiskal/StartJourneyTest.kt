/*
 * Runs `MainActivity` through `ActivityScenario` with an empty compose rule. This lets each test
 * write the licence preferences, session preferences and database rows before launch. The first
 * test logs into the app, opens and leaves every menu route, then passes the operator PIN gate to
 * the shift screen. The second puts the last seen date in the future and expects the blocked
 * screen, then clears the licence. Every step waits for a text through `waitForText` before acting
 * on the next node.
 */
package com.bit.bitfiskal

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.bit.bitfiskal.data.local.OperatorEntity
import com.bit.bitfiskal.domain.model.OperatorRole
import com.bit.bitfiskal.stubs.StubServers
import com.bit.bitfiskal.testing.waitForText
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

/**
 * Behind the licence check (the test stores what a successful activation leaves): the app login,
 * the operator login by PIN, the menu's child routes, and the menu's clock-rollback check.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StartJourneyTest {
    /**
     * An empty rule does not launch an activity itself; each test launches `MainActivity` once its
     * setup is written.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<App>()

    /**
     * Referencing `StubServers.backend` runs its initialisation before any test in this class
     * launches the activity.
     */
    init {
        StubServers.backend
    }

    /**
     * Stores key "BF-KEY", company 7 and an expiry 30 days ahead (30 × 86,400,000 ms).
     * `last_seen_date` is written only when given, in `LocalDate`'s ISO form. The inner `apply` is
     * Kotlin's scope function, not the editor's, and `commit` writes synchronously so the values
     * are on disk before launch.
     */
    private fun activatedLicence(lastSeen: LocalDate? = null) {
        app.getSharedPreferences("bitfiskal_license_prefs", Context.MODE_PRIVATE).edit()
            .putString("license_key", "BF-KEY").putLong("company_id", 7L)
            .putLong("expires_at_epoch_millis", System.currentTimeMillis() + 30L * 86_400_000L)
            .apply { lastSeen?.let { putString("last_seen_date", it.toString()) } }
            .commit()
    }

    private fun waitFor(text: String, substring: Boolean = false) =
        rule.waitForText(text, substring)

    @Test
    fun appLoginOperatorPinAndEveryMenuRoute() {
        activatedLicence()
        runBlocking {
            // The operator is inserted before launch so that PIN "1234" exists when the operator
            // gate asks for it.
            app.db.operatorDao().insertOperator(OperatorEntity(username = "ana", fullName = "Ana Anić", pinCode = "1234", role = OperatorRole.USER))
        }
        val scenario = ActivityScenario.launch(MainActivity::class.java)

        // The first click comes with empty fields and must show the validation message. Only then
        // are the credentials typed and sent.
        waitFor("Prijava")
        rule.onNodeWithText("Prijava").performClick()
        waitFor("Unesite korisnika i lozinku.")
        rule.onNodeWithText("Korisnik").performTextInput("kasa")
        rule.onNodeWithText("Lozinka").performTextInput("tajna")
        rule.onNodeWithText("Prijava").performClick()
        waitFor("Novi račun")

        // Each triple is a menu section, the child entry to click, and a text the opened screen
        // must show.
        val routes = listOf(
            Triple("Račun", "Depozit", "Prijava operatera"),
            Triple("Šifarnik", "Unos artikla ili usluge", "Nova stavka"),
            Triple("Šifarnik", "Pregled artikala ili usluga", "Artikli"),
            Triple("Šifarnik", "Grupe i jedinice mjere", "Šifrarnici za artikle"),
            Triple("Kupci", "Pregled kupaca", "Kupci"),
            Triple("Kupci", "Unos kupca", "Naziv kupca"),
            Triple("Izvještaji", "Promet i prodaja", "Coming soon"),
            Triple("Podešavanja", "Korisnik", "Postavke korisnika"),
            Triple("Podešavanja", "Fiskal", "Fiskalna podešavanja"),
            Triple("Podešavanja", "Štampa i logo", "Podnožje računa"),
            Triple("Podešavanja", "POS grid", "POS — grupe i dugmad"),
            Triple("Podešavanja", "Admin", "Admin postavke"),
            Triple("Podešavanja", "O programu", "About this application"),
        )
        // `performScrollTo` reaches entries outside the visible area. After each route, a back
        // press through the activity's dispatcher must bring back "Novi račun" before the next
        // route starts.
        for ((section, child, shows) in routes) {
            rule.onNodeWithText(section).performScrollTo().performClick()
            rule.onNodeWithText(child).performScrollTo().performClick()
            waitFor(shows)
            scenario.onActivity { (it as ComponentActivity).onBackPressedDispatcher.onBackPressed() }
            waitFor("Novi račun")
        }
        // The basic reports screen closes with its own "Zatvori".
        rule.onNodeWithText("Izvještaji").performScrollTo().performClick()
        rule.onNodeWithText("Osnovni izvještaji").performScrollTo().performClick()
        waitFor("Zatvori")
        rule.onNodeWithText("Zatvori").performScrollTo().performClick()
        waitFor("Novi račun")

        // The operator gate logs the operator in by PIN, then shows the shift.
        rule.onNodeWithText("Smjena").performScrollTo().performClick()
        rule.onNodeWithText("Otvori / zatvori smjenu").performScrollTo().performClick()
        waitFor("Prijava operatera")
        // Matching "PIN" together with a set-text action picks the editable PIN field rather than
        // any other node with that text.
        rule.onNode(hasText("PIN") and hasSetTextAction()).performTextInput("1234")
        rule.onNodeWithText("Prijavi se").performClick()
        waitFor("Nema otvorene smjene.")
        scenario.close()
    }

    @Test
    fun rollbackOfTheClockBehindTheLastSeenDateBlocks() {
        // A last seen date 10 days after today makes the device date look earlier than one the app
        // already saw.
        activatedLicence(lastSeen = LocalDate.now().plusDays(10))
        // The session preferences mark the app user as logged in, so launch goes past the login to
        // the menu, where the check runs.
        app.getSharedPreferences("session", Context.MODE_PRIVATE).edit()
            .putBoolean("logged_in", true).putString("username", "kasa").commit()
        // Marks network time as available in Robolectric's system clock before the activity
        // starts.
        ShadowSystemClock.setNetworkTimeAvailable(true)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        // The menu's check leaves the menu for the blocked screen, as a licence no longer valid.
        waitFor("Licenca je istekla")
        // A licence cleared in Admin is shown as not activated.
        rule.onNodeWithText("Admin podešavanja").performClick()
        rule.onNodeWithText("Obriši licencu").performClick()
        // "Obriši" confirms the deletion that "Obriši licencu" asked for.
        rule.onNodeWithText("Obriši").performClick()
        waitFor("Licenca je obrisana.")
        // After the back press, the cleared licence must show as not activated rather than
        // expired.
        scenario.onActivity { (it as ComponentActivity).onBackPressedDispatcher.onBackPressed() }
        waitFor("Licenca nije aktivirana")
        scenario.close()
    }
}
