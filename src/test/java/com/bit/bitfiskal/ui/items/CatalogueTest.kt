/*
 * Checks the catalogue screens and view models against the app database. Items are saved, refused
 * on a duplicate code and filtered. Groups and units are reordered, hidden, and refused deletion
 * while items use them. An unlisted VAT rate blocks a save, and customer fields are validated.
 * Most tests call view models and wait on their state with awaitMain; two drive MainActivity
 * through the menu and then read the database.
 */
package com.bit.bitfiskal.ui.items

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.bit.bitfiskal.App
import com.bit.bitfiskal.MainActivity
import com.bit.bitfiskal.data.local.ItemEntity
import com.bit.bitfiskal.data.repository.CatalogMetaRepository
import com.bit.bitfiskal.presentation.CatalogMetaViewModel
import com.bit.bitfiskal.presentation.CustomerViewModel
import com.bit.bitfiskal.presentation.ItemViewModel
import com.bit.bitfiskal.stubs.StubServers
import com.bit.bitfiskal.testing.Provisioned
import com.bit.bitfiskal.testing.awaitMain
import com.bit.bitfiskal.testing.openFromMenu
import com.bit.bitfiskal.testing.waitForText
import com.bit.bitfiskal.util.SepCountryCodes
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Items with their filters, groups and units with their order and deletes, customers. */
@RunWith(RobolectricTestRunner::class)
class CatalogueTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<App>()

    init {
        StubServers.backend
    }

    /**
     * Every item made here costs 2.0 at 21 % VAT in the unit "kom"; only code, name, group and
     * type vary.
     */
    private fun item(code: String, name: String, groupId: Long?, type: String = "GOODS") = ItemEntity(
        code = code, sku = null, name = name, groupId = groupId, groupName = null, unit = "kom",
        itemType = type, unitPrice = 2.0, vatRate = 21.0, taxCategoryCode = "VAT_21"
    )

    @Test
    fun itemsAreSavedFilteredAndKeptUnique() {
        val groupId = runBlocking { app.posRepository.ensureGroup("Piće").id }
        val vm = app.itemViewModelFactory.create(ItemViewModel::class.java)
        var saved = 0
        // The callback counts successful saves; the duplicate below gets none and reports its
        // refusal through message instead.
        vm.save(item("K1", "Kafa", groupId).copy(groupName = "Piće")) { saved++ }
        vm.save(item("U1", "Usluga dostave", null, "SERVICE")) { saved++ }
        awaitMain { saved == 2 }
        // Same code K1 as the first item, so the save is refused whatever the new name and group.
        vm.save(item("K1", "Druga kafa", null))
        awaitMain { vm.message.value == "Šifra artikla već postoji." }

        val seen = mutableListOf<List<String>>()
        // Collects the filtered list on the main dispatcher and keeps every emission by name, so
        // each awaitMain below waits for the latest result of the filters just set.
        val job = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Main).launch { vm.items.collect { list -> seen += list.map { it.name } } }
        // "kaf" finds "Kafa" only if the name match ignores case, and it does not match the
        // service.
        vm.setQuery("kaf")
        awaitMain { seen.lastOrNull() == listOf("Kafa") }
        // The query is cleared first so that only the type filter decides the next list.
        vm.setQuery("")
        vm.setItemType("SERVICE")
        awaitMain { seen.lastOrNull() == listOf("Usluga dostave") }
        vm.setItemType(null)
        vm.setGroup(groupId)
        awaitMain { seen.lastOrNull() == listOf("Kafa") }
        // Cancelled so the collecting coroutine stops with the test.
        job.cancel()
    }

    @Test
    fun groupsAndUnitsReorderHideAndRefuseDeletesInUse() {
        // Built directly on the DAOs rather than through an app factory.
        val vm = CatalogMetaViewModel(CatalogMetaRepository(app.db.itemGroupDao(), app.db.unitOfMeasureDao(), app.db.itemDao()))
        vm.saveGroup(null, "Hrana", 0, true)
        awaitMain { vm.groups.value.size == 1 }
        vm.saveGroup(null, "Piće", 0, true)
        awaitMain { vm.groups.value.size == 2 }
        // Both groups were saved with order 0 and listed as Hrana then Piće; moving the last one
        // up puts Piće first.
        vm.moveGroupUp(vm.groups.value.last())
        awaitMain { vm.groups.value.map { it.name } == listOf("Piće", "Hrana") }
        vm.toggleGroupVisible(vm.groups.value.first())
        awaitMain { !vm.groups.value.first { it.name == "Piće" }.isVisible }

        // The item goes into Piće, now first, so deleting that group is refused while deleting the
        // unused Hrana goes through.
        runBlocking { app.db.itemDao().insert(item("P1", "Paket", vm.groups.value.first().id)) }
        vm.deleteGroup(vm.groups.value.first().id)
        awaitMain { vm.message.value == "Grupa se ne može obrisati jer je vezana za artikle/usluge." }
        vm.deleteGroup(vm.groups.value.last().id)
        awaitMain { vm.groups.value.size == 1 }
    }

    @Test
    fun aUnitChosenInTheItemFormCannotBeDeletedWhileInUse() {
        Provisioned.setUp(app)
        val vm = CatalogMetaViewModel(CatalogMetaRepository(app.db.itemGroupDao(), app.db.unitOfMeasureDao(), app.db.itemDao()))
        vm.saveUnit(null, "pak", "Pakovanje", 0)
        awaitMain { vm.units.value.any { it.code == "pak" } }

        val scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.openFromMenu("Šifarnik", "Unos artikla ili usluge")
        rule.waitForText("Nova stavka")
        rule.onNode(hasText("Ime proizvoda *") and hasSetTextAction()).performTextInput("Paket")
        rule.onNode(hasText("Šifra *") and hasSetTextAction()).performTextInput("P1")
        // The unit field shows the default "kom"; clicking it lists the units, including the "pak"
        // saved above.
        rule.onNodeWithText("kom").performScrollTo().performClick()
        rule.waitForText("pak")
        rule.onNodeWithText("pak").performClick()
        rule.onNodeWithText("Spremi").performScrollTo().performClick()
        // The saved item must be the only one using unit code "pak". The activity is closed before
        // the delete is tried.
        awaitMain { runBlocking { app.db.itemDao().countByUnitCode("pak") } == 1 }
        scenario.close()

        vm.deleteUnit(vm.units.value.first { it.code == "pak" }.id)
        awaitMain { vm.message.value == "Jedinica mjere se ne može obrisati jer je vezana za artikle/usluge." }
    }

    @Test
    fun anItemWithAnUnlistedRateIsRefusedUntilARateIsChosen() {
        Provisioned.setUp(app)
        // A rate of 5 % with no tax category, which the form must refuse until a listed rate is
        // chosen.
        val id = runBlocking { app.db.itemDao().insert(item("V5", "Vino", null).copy(vatRate = 5.0, taxCategoryCode = null)) }

        val scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.openFromMenu("Šifarnik", "Pregled artikala ili usluga")
        rule.waitForText("Vino")
        rule.onNodeWithText("Vino").performClick()
        rule.waitForText("Spremi")
        // Only the first separator is kept, so "1.2.5" is 1.25 and not an unreadable 0.
        rule.onNode(hasText("Cijena") and hasSetTextAction()).performTextReplacement("1.2.5")
        rule.onNodeWithText("Spremi").performScrollTo().performClick()
        val refused = "Dozvoljene PDV stope su 0, 7, 15 i 21."
        rule.waitForText(refused)
        // The "5%" node opens the rate choice. Picking 21 % also sets the category VAT_21 checked
        // below.
        rule.onNodeWithText("5%").performScrollTo().performClick()
        rule.onNodeWithText("21%").performClick()
        // Save is pressed again only after the refusal text is gone.
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(refused)).fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Spremi").performScrollTo().performClick()
        awaitMain { runBlocking { app.db.itemDao().getById(id) }?.unitPrice == 1.25 }
        assertEquals("VAT_21", runBlocking { app.db.itemDao().getById(id)!! }.taxCategoryCode)
        scenario.close()
    }

    @Test
    fun customersAreValidated() {
        val vm = CustomerViewModel(app.customerRepository)
        var done = 0
        // Country "mne" is stored upper-cased as MNE, and the discount text "5" becomes 5.0, as
        // asserted below.
        vm.saveCustomer(null, "Kupac d.o.o.", "03456789", "Ulica 1", "Podgorica", "mne", "", "", "5", "15", true) { done++ }
        awaitMain { done == 1 }
        // A PIB of three digits fails the 8-or-13-digit rule.
        vm.saveCustomer(null, "Loš PIB", "123", "", "", "MNE", "", "", "0", "0")
        awaitMain { vm.message.value == "PIB / JMBG mora imati 8 ili 13 cifara." }
        vm.saveCustomer(null, "Loša država", "03456780", "", "", "XYZ", "", "", "0", "0")
        awaitMain { vm.message.value == "Država mora biti važeći ISO alpha-3 kod, npr. MNE." }
        // single() shows that neither refused customer was written.
        val saved = runBlocking { app.customerRepository.observeAll().first() }.single()
        assertEquals("MNE", saved.country)
        assertEquals(5.0, saved.discountPercent!!, 0.0)

        assertTrue(SepCountryCodes.isValid("SRB"))
        // The two-letter form of a country code is refused, as the alpha-3 rule in the message
        // above demands.
        assertFalse(SepCountryCodes.isValid("ME"))
    }
}
