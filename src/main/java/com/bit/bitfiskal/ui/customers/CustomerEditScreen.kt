/*
 * Compose screen for creating a new customer or editing an existing one, backed by a
 * CustomerViewModel. The view model's customer list, message and saving flag are collected as
 * state, and the customer being edited is looked up in that list by id. Form fields live in
 * saveable state keyed by customerId and are seeded once by a LaunchedEffect. The save button
 * first runs CustomerInputValidator and shows any error inline; otherwise it passes the cleaned
 * values to saveCustomer with onBack as the completion callback. View model messages appear in a
 * snackbar and are then cleared.
 */
package com.bit.bitfiskal.ui.customers

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.bit.bitfiskal.presentation.CustomerViewModel
import com.bit.bitfiskal.util.CustomerInputValidator

/**
 * Pairs of display label and the code that is actually stored on the customer; the first entry,
 * "MNE", matches the form's default country.
 */
private val customerCountryOptions = listOf(
    CountryOption("Crna Gora", "MNE"),
    CountryOption("Srbija", "SRB"),
    CountryOption("Bosna i Hercegovina", "BIH"),
    CountryOption("Hrvatska", "HRV"),
    CountryOption("Slovenija", "SVN"),
    CountryOption("Sjeverna Makedonija", "MKD"),
    CountryOption("Albanija", "ALB"),
    CountryOption("Njemačka", "DEU"),
    CountryOption("Austrija", "AUT"),
    CountryOption("Švajcarska", "CHE"),
    CountryOption("Italija", "ITA"),
    CountryOption("Francuska", "FRA"),
    CountryOption("Španija", "ESP"),
    CountryOption("Portugal", "PRT"),
    CountryOption("Holandija", "NLD"),
    CountryOption("Belgija", "BEL"),
    CountryOption("Luksemburg", "LUX"),
    CountryOption("Poljska", "POL"),
    CountryOption("Češka", "CZE"),
    CountryOption("Slovačka", "SVK"),
    CountryOption("Mađarska", "HUN"),
    CountryOption("Rumunija", "ROU"),
    CountryOption("Bugarska", "BGR"),
    CountryOption("Grčka", "GRC"),
    CountryOption("Danska", "DNK"),
    CountryOption("Švedska", "SWE"),
    CountryOption("Norveška", "NOR"),
    CountryOption("Finska", "FIN"),
    CountryOption("Irska", "IRL"),
    CountryOption("Island", "ISL"),
    CountryOption("Malta", "MLT"),
    CountryOption("Kipar", "CYP"),
    CountryOption("Rusija", "RUS"),
    CountryOption("Ukrajina", "UKR"),
    CountryOption("Estonija", "EST"),
    CountryOption("Letonija", "LVA"),
    CountryOption("Litvanija", "LTU"),
    CountryOption("Ujedinjeno Kraljevstvo", "GBR"),
    CountryOption("Sjedinjene Američke Države", "USA"),
    CountryOption("Kanada", "CAN"),
    CountryOption("Australija", "AUS"),
    CountryOption("Novi Zeland", "NZL"),
    CountryOption("Turska", "TUR"),
    CountryOption("Ujedinjeni Arapski Emirati", "ARE"),
    CountryOption("Saudijska Arabija", "SAU"),
    CountryOption("Katar", "QAT"),
    CountryOption("Kina", "CHN"),
    CountryOption("Japan", "JPN"),
    CountryOption("Indija", "IND"),
    CountryOption("Južna Koreja", "KOR"),
    CountryOption("Brazil", "BRA"),
    CountryOption("Argentina", "ARG"),
    CountryOption("Čile", "CHL"),
    CountryOption("Meksiko", "MEX"),
    CountryOption("Južna Afrika", "ZAF"),
    CountryOption("Egipat", "EGY"),
    CountryOption("Maroko", "MAR")
)

/**
 * A null customerId means a new customer, and any other value means editing the customer with that
 * id. onBack runs from the back arrow and is also handed to saveCustomer as its onDone callback.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CustomerEditScreen(
    viewModel: CustomerViewModel,
    customerId: Long? = null,
    onBack: () -> Unit
) {
    // Each collected flow triggers recomposition when it emits, so the form reacts to list
    // reloads, new messages and the start or end of a save.
    val customers by viewModel.customers.collectAsState()
    val message by viewModel.message.collectAsState()
    val isSaving by viewModel.isSaving.collectAsState()

    // This is null for a new customer, and also for an edit while the list does not yet contain a
    // customer with that id. In that case the fill effect below does nothing until the lookup
    // succeeds.
    val editingCustomer = remember(customers, customerId) {
        customers.find { it.id == customerId }
    }

    // Because this flag is saveable, a configuration change does not re-seed the form and
    // overwrite the user's unsaved edits. Keying it by customerId gives it a fresh value when a
    // different id is passed.
    var initialized by rememberSaveable(customerId) { mutableStateOf(false) }

    // Every field is held as text, so partial or invalid input survives until save. Each is keyed
    // by customerId, so opening another customer starts from clean state.
    var name by rememberSaveable(customerId) { mutableStateOf("") }
    var pib by rememberSaveable(customerId) { mutableStateOf("") }
    var address by rememberSaveable(customerId) { mutableStateOf("") }
    var city by rememberSaveable(customerId) { mutableStateOf("") }
    var country by rememberSaveable(customerId) { mutableStateOf("MNE") }
    var email by rememberSaveable(customerId) { mutableStateOf("") }
    var phone by rememberSaveable(customerId) { mutableStateOf("") }
    // Discount and due days stay as strings here. They are passed unparsed to saveCustomer after
    // the validator accepts them.
    var discountPercent by rememberSaveable(customerId) { mutableStateOf("0") }
    var paymentDueDays by rememberSaveable(customerId) { mutableStateOf("0") }
    var isActive by rememberSaveable(customerId) { mutableStateOf(true) }
    // Plain remember rather than rememberSaveable, so the country menu comes back closed after a
    // configuration change.
    var countryMenuExpanded by remember { mutableStateOf(false) }

    // Only edits to name, PIB, discount and due days clear this error. Typing in address, city,
    // email or phone, or picking a country, leaves an earlier error on screen.
    var localError by rememberSaveable(customerId) { mutableStateOf<String?>(null) }

    val snackbarHostState = remember { SnackbarHostState() }

    // Fills the form once: defaults for a new customer, stored values when editing.
    LaunchedEffect(customerId, editingCustomer) {
        // The effect reruns whenever editingCustomer changes, for example when the customer list
        // emits again. The initialized check keeps those reruns from wiping what the user has
        // typed.
        if (customerId == null && !initialized) {
            name = ""
            pib = ""
            address = ""
            city = ""
            country = "MNE"
            email = ""
            phone = ""
            discountPercent = "0"
            paymentDueDays = "0"
            isActive = true
            initialized = true
        } else if (customerId != null && editingCustomer != null && !initialized) {
            name = editingCustomer.name
            pib = editingCustomer.pib ?: ""
            address = editingCustomer.address ?: ""
            city = editingCustomer.city ?: ""
            country = editingCustomer.country ?: "MNE"
            email = editingCustomer.email ?: ""
            phone = editingCustomer.phone ?: ""
            // Whole numbers drop the decimal part and fractions keep it. For example, 10.0 becomes
            // "10" and 12.5 stays "12.5", so the field does not show "10.0" for a plain
            // percentage.
            discountPercent = editingCustomer.discountPercent?.let {
                if (it % 1.0 == 0.0) it.toInt().toString() else it.toString()
            } ?: "0"
            paymentDueDays = editingCustomer.paymentDueDays?.toString() ?: "0"
            isActive = editingCustomer.isActive
            initialized = true
        }
    }

    // showSnackbar suspends until the snackbar is dismissed, so clearMessage runs only afterwards.
    // If a new message arrives first, the effect restarts with that text and the earlier coroutine
    // is cancelled.
    LaunchedEffect(message) {
        val text = message
        if (!text.isNullOrBlank()) {
            snackbarHostState.showSnackbar(text)
            viewModel.clearMessage()
        }
    }

    // A code that is not in the options list falls back to the label "Crna Gora", while the field
    // still shows the stored code in parentheses.
    val selectedCountryLabel = remember(country) {
        customerCountryOptions.firstOrNull { it.code == country }?.label ?: "Crna Gora"
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        if (customerId == null) "Novi kupac"
                        else "Izmjena kupca"
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Nazad"
                        )
                    }
                }
            )
        },
        snackbarHost = {
            SnackbarHost(hostState = snackbarHostState)
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(innerPadding)
                .padding(16.dp),
            verticalArrangement = Arrangement.Top
        ) {
            OutlinedTextField(
                value = name,
                onValueChange = {
                    name = it
                    localError = null
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Naziv kupca") },
                singleLine = true
            )

            Spacer(modifier = Modifier.height(12.dp))

            OutlinedTextField(
                value = pib,
                onValueChange = {
                    pib = it.filter { ch -> ch.isDigit() }.take(13)
                    localError = null
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("PIB") },
                supportingText = { Text("Unesite samo cifre") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true
            )

            Spacer(modifier = Modifier.height(12.dp))

            OutlinedTextField(
                value = address,
                onValueChange = { address = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Adresa") },
                singleLine = true
            )

            Spacer(modifier = Modifier.height(12.dp))

            OutlinedTextField(
                value = city,
                onValueChange = { city = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Grad") },
                singleLine = true
            )

            Spacer(modifier = Modifier.height(12.dp))

            // Tapping the anchor field flips the menu open or closed. Choosing an item or
            // dismissing the menu closes it explicitly.
            ExposedDropdownMenuBox(
                expanded = countryMenuExpanded,
                onExpandedChange = { countryMenuExpanded = !countryMenuExpanded }
            ) {
                // The field is read-only and only displays the current choice, such as "Crna Gora
                // (MNE)". The value changes solely through the menu items below.
                OutlinedTextField(
                    value = "$selectedCountryLabel ($country)",
                    onValueChange = {},
                    readOnly = true,
                    modifier = Modifier
                        .menuAnchor(
                            type = ExposedDropdownMenuAnchorType.PrimaryNotEditable,
                            enabled = true
                        )
                        .fillMaxWidth(),
                    label = { Text("Država") },
                    trailingIcon = {
                        ExposedDropdownMenuDefaults.TrailingIcon(expanded = countryMenuExpanded)
                    }
                )

                ExposedDropdownMenu(
                    expanded = countryMenuExpanded,
                    onDismissRequest = { countryMenuExpanded = false }
                ) {
                    // Picking an item stores only the option's code; the label shown in the field
                    // is re-derived from it.
                    customerCountryOptions.forEach { option ->
                        DropdownMenuItem(
                            text = { Text("${option.label} (${option.code})") },
                            onClick = {
                                country = option.code
                                countryMenuExpanded = false
                            }
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(12.dp))

            OutlinedTextField(
                value = email,
                onValueChange = { email = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Email") },
                singleLine = true
            )

            Spacer(modifier = Modifier.height(12.dp))

            OutlinedTextField(
                value = phone,
                onValueChange = { phone = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Telefon") },
                singleLine = true
            )

            Spacer(modifier = Modifier.height(12.dp))

            OutlinedTextField(
                value = discountPercent,
                onValueChange = {
                    discountPercent = it.filter { ch -> ch.isDigit() || ch == ',' || ch == '.' }
                    localError = null
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .onFocusChanged { focusState ->
                        if (focusState.isFocused && discountPercent == "0") {
                            discountPercent = ""
                        } else if (!focusState.isFocused && discountPercent.isBlank()) {
                            discountPercent = "0"
                        }
                    },
                label = { Text("Takorski rabat (%)") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true
            )

            Spacer(modifier = Modifier.height(12.dp))

            OutlinedTextField(
                value = paymentDueDays,
                onValueChange = {
                    paymentDueDays = it.filter { ch -> ch.isDigit() }.take(4)
                    localError = null
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .onFocusChanged { focusState ->
                        if (focusState.isFocused && paymentDueDays == "0") {
                            // Same focus handling as the discount field: a lone "0" is cleared for
                            // typing and restored if the field is left empty.
                            paymentDueDays = ""
                        } else if (!focusState.isFocused && paymentDueDays.isBlank()) {
                            paymentDueDays = "0"
                        }
                    },
                label = { Text("Plaćanje po (dana)") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true
            )

            Spacer(modifier = Modifier.height(12.dp))

            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = isActive,
                    onCheckedChange = {
                        isActive = it
                    }
                )
                Text("Aktivan kupac")
            }

            // Validation errors appear inline rather than in the snackbar; the snackbar is used
            // only for view model messages.
            if (!localError.isNullOrBlank()) {
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = localError.orEmpty(),
                    color = MaterialTheme.colorScheme.error
                )
            }

            Spacer(modifier = Modifier.height(20.dp))

            // The button is disabled while isSaving is true, which blocks a second submit during a
            // save in progress. Validation runs on the raw field text before anything is trimmed
            // or normalized.
            Button(
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    val error = CustomerInputValidator.validateCustomerForm(
                        name = name,
                        pib = pib,
                        discountPercent = discountPercent,
                        paymentDueDays = paymentDueDays
                    )

                    if (error != null) {
                        // Returning here keeps saveCustomer from running, so invalid input never
                        // reaches the view model.
                        localError = error
                        return@Button
                    }

                    viewModel.saveCustomer(
                        existingId = customerId,
                        name = name.trim(),
                        pib = CustomerInputValidator.normalizePib(pib),
                        address = address.trim(),
                        city = city.trim(),
                        country = country,
                        email = email.trim(),
                        phone = phone.trim(),
                        discountPercent = discountPercent,
                        paymentDueDays = paymentDueDays,
                        isActive = isActive,
                        onDone = onBack
                    )
                },
                enabled = !isSaving
            ) {
                // The label switches while saving, together with the disabled state set above.
                Text(if (isSaving) "Čuvanje..." else "Sačuvaj kupca")
            }
        }
    }
}
