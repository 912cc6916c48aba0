/*
 * Renders a form that creates or edits one catalogue item and saves it through ItemViewModel. Each
 * field lives in local remembered state. When an id is given, the loadItem callback fills those
 * fields from the stored entity and sets the loaded flag, and until then only a spinner is drawn.
 * The company's VAT registration, read from the view model, decides which rates the VAT picker
 * offers and the default rate for a new item. View-model messages appear in a snackbar and are
 * then cleared. Saving builds a new ItemEntity from the fields, and the screen navigates back from
 * the save callback.
 */
package com.bit.bitfiskal.ui.items

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.bit.bitfiskal.data.local.ItemEntity
import com.bit.bitfiskal.presentation.ItemViewModel
import com.bit.bitfiskal.util.FiscalTextSanitizer

/**
 * A null itemId means a new item: the form starts empty and ready. A non-null itemId starts a load
 * first, and the title switches between the new and edit labels on the same check.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ItemEditScreen(
    viewModel: ItemViewModel,
    itemId: Long?,
    onBack: () -> Unit,
) {
    val units by viewModel.units.collectAsState()
    val companyVatRegistered by viewModel.isVatRegistered.collectAsState()
    val message by viewModel.message.collectAsState()
    val snack = remember { SnackbarHostState() }
    // Comparing with true means an unknown or false registration offers only 0.0; a registered
    // company gets the four rates that mapTaxCategoryCode has codes for.
    val allowedVatRates = if (companyVatRegistered == true) listOf(0.0, 7.0, 15.0, 21.0) else listOf(0.0)

    val groups by viewModel.groups.collectAsState()
    // A new item needs no load, so it starts as loaded and the form shows at once; an existing
    // item waits for the loadItem callback to set this.
    var loaded by remember { mutableStateOf(itemId == null) }
    var isExistingItem by remember { mutableStateOf(itemId != null) }
    // Stays 0 for a new item and is passed unchanged into the saved entity; only a loaded item
    // replaces it with its stored id.
    var id by remember { mutableStateOf(0L) }
    var serverId by remember { mutableStateOf<Long?>(null) }
    var code by remember { mutableStateOf("") }
    var sku by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var groupId by remember { mutableStateOf<Long?>(null) }
    var groupName by remember { mutableStateOf<String?>(null) }
    var groupText by remember { mutableStateOf("") }
    // Holds a unit code, the same form that the unit picker lists and that is saved.
    var unit by remember { mutableStateOf("kom") }
    var unitExpanded by remember { mutableStateOf(false) }
    var itemType by remember { mutableStateOf("GOODS") }
    var unitPriceText by remember { mutableStateOf("") }
    var selectedVatRate by remember { mutableStateOf(0.0) }
    var vatExpanded by remember { mutableStateOf(false) }
    var isActive by remember { mutableStateOf(true) }
    var groupExpanded by remember { mutableStateOf(false) }
    // Keyed on Unit, so the profile is refreshed once per entry into the screen; the refresh is
    // what updates isVatRegistered for the picker and the default rate.
    LaunchedEffect(Unit) {
        viewModel.refreshCompanyProfile()
    }
    // Keyed on both values so that a registration status arriving after the first frame still
    // resets a new item's rate, for example from 0.0 to 21.0. An existing item is skipped, so its
    // stored rate is not overwritten.
    LaunchedEffect(itemId, companyVatRegistered) {
        if (itemId == null) {
            selectedVatRate = defaultVatRate(companyVatRegistered == true)
        }
    }
    LaunchedEffect(itemId) {
        if (itemId == null) return@LaunchedEffect
        // If no entity is found, the fields keep their blank defaults but loaded is still set, so
        // the form appears empty rather than spinning forever.
        viewModel.loadItem(itemId) { entity ->
            if (entity != null) {
                id = entity.id
                serverId = entity.serverId
                code = entity.code
                sku = entity.sku.orEmpty()
                name = entity.name
                groupId = entity.groupId
                groupName = entity.groupName
                groupText = entity.groupName.orEmpty()
                unit = entity.unit
                itemType = entity.itemType
                // Turns the stored price into the comma form the field uses, for example 12.5
                // becomes "12,5" and 10.0 becomes "10".
                unitPriceText = normalizeDecimalForField(entity.unitPrice)
                selectedVatRate = entity.vatRate
                isActive = entity.isActive
                isExistingItem = true
            }
            loaded = true
        }
    }
    // showSnackbar suspends until the snackbar goes away, so the message is cleared only after it
    // has been shown. Because the effect is keyed on the message value, clearing it also lets the
    // same text trigger a new snackbar later.
    LaunchedEffect(message) {
        if (!message.isNullOrBlank()) {
            snack.showSnackbar(message!!)
            viewModel.clearMessage()
        }
    }

    // Returning early keeps the form from drawing with default values while an existing item is
    // still loading.
    if (!loaded) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) { CircularProgressIndicator() }
        return
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (itemId == null) "Nova stavka" else "Uredi stavku") },
                navigationIcon = { Button(onClick = onBack) { Text("Natrag") } },
            )
        },
        snackbarHost = { SnackbarHost(snack) },
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            OutlinedTextField(
                value = name,
                onValueChange = { name = FiscalTextSanitizer.sanitize(it) },
                label = { Text("Ime proizvoda *") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
            OutlinedTextField(
                value = code,
                onValueChange = { code = it },
                label = { Text("Šifra *") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
            OutlinedTextField(
                value = sku,
                onValueChange = { sku = it },
                label = { Text("SKU") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )

            ExposedDropdownMenuBox(
                expanded = unitExpanded,
                onExpandedChange = { unitExpanded = !unitExpanded },
            ) {
                OutlinedTextField(
                    value = unit,
                    onValueChange = {},
                    readOnly = true,
                    label = { Text("Jedinica mjere *") },
                    trailingIcon = {
                        ExposedDropdownMenuDefaults.TrailingIcon(expanded = unitExpanded)
                    },
                    modifier = Modifier
                        .menuAnchor()
                        .fillMaxWidth(),
                )
                if (unitExpanded) {
                    ExposedDropdownMenu(
                        expanded = unitExpanded,
                        onDismissRequest = { unitExpanded = false },
                    ) {
                        // Items store a unit's code, which the catalogue's in-use check and the
                        // fiscal request read. Adds the current unit when the loaded list lacks
                        // it, so a unit loaded from an item stays selectable. If the list is
                        // empty, the current unit is the only option.
                        val unitOptions = buildList {
                            addAll(units.map { it.code }.distinct())
                            if (unit.isNotBlank() && unit !in this) add(unit)
                        }.ifEmpty { listOf(unit) }
                        unitOptions.forEach { label ->
                            DropdownMenuItem(
                                text = { Text(label) },
                                onClick = {
                                    unit = label
                                    unitExpanded = false
                                },
                            )
                        }
                    }
                }
            }

            ExposedDropdownMenuBox(
                expanded = groupExpanded,
                onExpandedChange = { groupExpanded = !groupExpanded },
            ) {
                OutlinedTextField(
                    value = groupText,
                    onValueChange = {},
                    readOnly = true,
                    label = { Text("Grupa") },
                    modifier = Modifier
                        .menuAnchor()
                        .fillMaxWidth(),
                )
                if (groupExpanded) {
                    ExposedDropdownMenu(
                        expanded = groupExpanded,
                        onDismissRequest = { groupExpanded = false },
                    ) {
                        // Choosing a group sets its id, name and visible text together, so the
                        // saved groupId and groupName come from the same group.
                        groups.forEach { g ->
                            DropdownMenuItem(
                                text = { Text(g.name) },
                                onClick = {
                                    groupId = g.id
                                    groupName = g.name
                                    groupText = g.name
                                    groupExpanded = false
                                },
                            )
                        }
                        // Clears all three group values, so the saved item has a null groupId and
                        // a null groupName.
                        DropdownMenuItem(
                            text = { Text("Bez grupe") },
                            onClick = {
                                groupId = null
                                groupName = null
                                groupText = ""
                                groupExpanded = false
                            },
                        )
                    }
                }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The item type is one of two fixed strings. A loaded item with any other value
                // shows neither chip selected and keeps that value unless a chip is tapped.
                FilterChip(selected = itemType == "GOODS", onClick = { itemType = "GOODS" }, label = { Text("Roba") })
                FilterChip(selected = itemType == "SERVICE", onClick = { itemType = "SERVICE" }, label = { Text("Usluga") })
            }

            OutlinedTextField(
                value = unitPriceText,
                onValueChange = { unitPriceText = sanitizePriceInput(it) },
                label = { Text("Cijena") },
                placeholder = { Text("0,00") },
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true,
            )

            ExposedDropdownMenuBox(
                expanded = vatExpanded,
                onExpandedChange = {
                    if (companyVatRegistered == true) vatExpanded = !vatExpanded
                },
            ) {
                OutlinedTextField(
                    value = formatVatRate(selectedVatRate),
                    onValueChange = {},
                    readOnly = true,
                    enabled = companyVatRegistered == true,
                    label = { Text("PDV stopa") },
                    trailingIcon = {
                        if (companyVatRegistered == true) {
                            ExposedDropdownMenuDefaults.TrailingIcon(expanded = vatExpanded)
                        }
                    },
                    modifier = Modifier
                        .menuAnchor()
                        .fillMaxWidth(),
                )
                // Also checks registration here, so a menu left open closes if registration turns
                // false while the screen is open.
                if (vatExpanded && companyVatRegistered == true) {
                    ExposedDropdownMenu(
                        expanded = vatExpanded,
                        onDismissRequest = { vatExpanded = false },
                    ) {
                        allowedVatRates.forEach { rate ->
                            DropdownMenuItem(
                                text = { Text(formatVatRate(rate)) },
                                onClick = {
                                    selectedVatRate = rate
                                    vatExpanded = false
                                },
                            )
                        }
                    }
                }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The checkbox writes straight into isActive, which the save copies into the
                // entity.
                Checkbox(checked = isActive, onCheckedChange = { isActive = it })
                Text("Aktivno")
            }

            // The field may hold "12,50", so commas become dots before parsing. Empty or
            // unparsable text is saved as 0.0. The tax code is derived from the selected rate.
            Button(
                onClick = {
                    val price = unitPriceText.trim().replace(",", ".").toDoubleOrNull() ?: 0.0
                    viewModel.save(
                        ItemEntity(
                            id = id,
                            serverId = serverId,
                            code = code.trim(),
                            sku = sku.trim().ifBlank { null },
                            name = name.trim(),
                            groupId = groupId,
                            groupName = groupText.trim().ifBlank { null },
                            unit = unit.trim(),
                            itemType = itemType,
                            unitPrice = price,
                            vatRate = selectedVatRate,
                            taxCategoryCode = mapTaxCategoryCode(selectedVatRate),
                            isActive = isActive,
                            updatedAtEpochMillis = System.currentTimeMillis(),
                        ),
                    ) {
                        // Navigation happens only when the view model calls back from save, so the
                        // screen stays open until then.
                        onBack()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Spremi")
            }
        }
    }
}
/**
 * Matches the rate lists: 21.0 is the default for a registered company, and 0.0, the only rate
 * offered otherwise, for everyone else.
 */
private fun defaultVatRate(isVatRegistered: Boolean): Double = if (isVatRegistered) 21.0 else 0.0

/**
 * Keeps only digits and the first decimal separator, '.' or ',', so "1,2,3" becomes "1,23",
 * "1.2.5" becomes "1.25" and "a1.5" becomes "1.5".
 */
private fun sanitizePriceInput(input: String): String {
    val sb = StringBuilder()
    input.forEach { ch ->
        when {
            // Every character that is not a digit or an accepted separator is dropped, a minus
            // sign included, so the field cannot produce a negative price.
            ch.isDigit() -> sb.append(ch)
            // A separator is kept only when none has been kept before it
            (ch == '.' || ch == ',') && sb.none { it == '.' || it == ',' } -> sb.append(ch)
        }
    }
    return sb.toString()
}

/**
 * Double.toString gives a dot form such as "12.5" or "10.0". Removing a trailing ".0" first and
 * then swapping the dot for a comma gives "12,5" and "10".
 */
private fun normalizeDecimalForField(value: Double): String {
    val raw = value.toString()
    return raw.removeSuffix(".0").replace('.', ',')
}

/**
 * Whole rates print without decimals, for example 21.0 gives "21%". Any other rate keeps its
 * digits with a comma, so 5.5 gives "5,5%".
 */
internal fun formatVatRate(rate: Double): String =
    if (rate % 1.0 == 0.0) "${rate.toInt()}%" else "${rate.toString().replace('.', ',')}%"

/**
 * Only the four rates the picker offers have a code of their own. Any other value, such as 5.0
 * read from a stored item, gets "VAT_0", as the catalogue download and the migrations give it,
 * and the save then reports that the rate is not allowed.
 */
private fun mapTaxCategoryCode(vatRate: Double): String =
    when (vatRate) {
        // Kotlin's when compares the Double by equality, so only exact values such as 7.0 match
        // their own branch.
        0.0 -> "VAT_0"
        7.0 -> "VAT_7"
        15.0 -> "VAT_15"
        21.0 -> "VAT_21"
        else -> "VAT_0"
    }
