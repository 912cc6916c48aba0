/*
 * Renders an editable view of a company profile held by CompanyProfileViewModel, with locked
 * identity fields, editable contact fields, a list of bank accounts and buttons that save, push or
 * pull the profile. The screen keeps no editable copy of its own: profile, busy flag and message
 * come from view model state, and every keystroke, checkbox tick or button press goes straight
 * back to a view model method, so the displayed values change only when the view model publishes a
 * new profile. On first composition it asks the view model to load, and any non-blank message is
 * shown once in a snackbar and then cleared.
 */
package com.bit.bitfiskal.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bit.bitfiskal.presentation.CompanyProfileViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsUserScreen(
    viewModel: CompanyProfileViewModel,
    onBack: () -> Unit
) {
    // Keyed on Unit, so load runs once per entry into composition, not on every recomposition;
    // leaving the screen and coming back loads again.
    LaunchedEffect(Unit) {
        viewModel.load()
    }

    // collectAsState with no initial value is the StateFlow overload, so each of these three reads
    // the flow's current value immediately and recomposes the screen whenever it changes.
    val profile by viewModel.profile.collectAsState()
    val isBusy by viewModel.isBusy.collectAsState()
    val message by viewModel.message.collectAsState()

    // Keyed on the raw JSON string, so the account list is re-parsed only when that string
    // changes; typing into the address or phone fields recomposes the screen without parsing the
    // accounts again.
    val bankAccounts = remember(profile?.bankAccountsJson) {
        CompanyProfileViewModel.parseBankAccounts(profile?.bankAccountsJson)
    }

    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on the message, so each new value restarts this effect. showSnackbar suspends until
    // the snackbar is dismissed or times out, and only then is the message cleared. If a different
    // message arrives first, the running effect is cancelled before clearMessage and the new
    // message is shown instead.
    LaunchedEffect(message) {
        val msg = message
        if (!msg.isNullOrBlank()) {
            snackbarHostState.showSnackbar(msg)
            viewModel.clearMessage()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Postavke korisnika") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Text("<") }
                }
            )
        },
        snackbarHost = { SnackbarHost(hostState = snackbarHostState) }
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .padding(12.dp)
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Company name, PIB, VAT status and PDV number are display-only: they are disabled and
            // their onValueChange ignores input, so these values can only change through the view
            // model.
            OutlinedTextField(
                value = profile?.name.orEmpty(),
                onValueChange = {},
                label = { Text("Naziv firme") },
                enabled = false,
                modifier = Modifier.fillMaxWidth()
            )

            OutlinedTextField(
                value = profile?.pib.orEmpty(),
                onValueChange = {},
                label = { Text("PIB") },
                enabled = false,
                modifier = Modifier.fillMaxWidth()
            )

            // Only an explicit true shows "DA"; a null profile or a false flag both show "NE".
            OutlinedTextField(
                value = if (profile?.isVatRegistered == true) "DA" else "NE",
                onValueChange = {},
                label = { Text("PDV obveznik") },
                enabled = false,
                modifier = Modifier.fillMaxWidth()
            )

            OutlinedTextField(
                value = profile?.pdvNumber.orEmpty(),
                onValueChange = {},
                label = { Text("PDV broj") },
                enabled = false,
                modifier = Modifier.fillMaxWidth()
            )

            // From here on, each field hands every new text to its view model callback and shows
            // whatever the profile holds afterwards. All of them are disabled while isBusy is
            // true, so the profile cannot be edited during a save or sync.
            OutlinedTextField(
                value = profile?.address.orEmpty(),
                onValueChange = viewModel::onAddressChanged,
                label = { Text("Adresa") },
                enabled = !isBusy,
                modifier = Modifier.fillMaxWidth()
            )

            OutlinedTextField(
                value = profile?.municipality.orEmpty(),
                onValueChange = viewModel::onMunicipalityChanged,
                label = { Text("Opština") },
                enabled = !isBusy,
                modifier = Modifier.fillMaxWidth()
            )

            OutlinedTextField(
                value = profile?.phone1.orEmpty(),
                onValueChange = viewModel::onPhone1Changed,
                label = { Text("Telefon 1") },
                enabled = !isBusy,
                modifier = Modifier.fillMaxWidth()
            )

            OutlinedTextField(
                value = profile?.phone2.orEmpty(),
                onValueChange = viewModel::onPhone2Changed,
                label = { Text("Telefon 2") },
                enabled = !isBusy,
                modifier = Modifier.fillMaxWidth()
            )

            OutlinedTextField(
                value = profile?.email.orEmpty(),
                onValueChange = viewModel::onEmailChanged,
                label = { Text("E-mail") },
                enabled = !isBusy,
                modifier = Modifier.fillMaxWidth()
            )

            OutlinedTextField(
                value = profile?.website.orEmpty(),
                onValueChange = viewModel::onWebsiteChanged,
                label = { Text("Vebsajt") },
                enabled = !isBusy,
                modifier = Modifier.fillMaxWidth()
            )

            Divider(modifier = Modifier.padding(vertical = 8.dp))
            Text("Žiro računi")

            // The heading stays visible and this placeholder replaces the cards when the parsed
            // list has no accounts.
            if (bankAccounts.isEmpty()) {
                Text("Nema unesenih žiro računa.")
            }

            // The list position is the only identifier passed back to the view model. Each card's
            // callbacks capture the account as it was at the last composition and send a full copy
            // with one field replaced. For example, typing "X" into the bank name of the second
            // card calls updateBankAccount(1, account.copy(bankName = "...X")).
            bankAccounts.forEachIndexed { index, account ->
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(
                        modifier = Modifier.padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The shown number is one-based, while the index sent to the view model is
                        // zero-based.
                        Text("Žiro račun ${index + 1}")

                        OutlinedTextField(
                            value = account.accountNumber,
                            onValueChange = {
                                viewModel.updateBankAccount(index, account.copy(accountNumber = it))
                            },
                            label = { Text("Broj računa") },
                            enabled = !isBusy,
                            modifier = Modifier.fillMaxWidth()
                        )
                        OutlinedTextField(
                            value = account.iban,
                            onValueChange = {
                                viewModel.updateBankAccount(index, account.copy(iban = it))
                            },
                            label = { Text("IBAN") },
                            enabled = !isBusy,
                            modifier = Modifier.fillMaxWidth()
                        )
                        OutlinedTextField(
                            value = account.bankName,
                            onValueChange = {
                                viewModel.updateBankAccount(index, account.copy(bankName = it))
                            },
                            label = { Text("Banka") },
                            enabled = !isBusy,
                            modifier = Modifier.fillMaxWidth()
                        )

                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Ticking the box sends only this account with isPrimary changed;
                                // the other cards are not touched here.
                                Checkbox(
                                    checked = account.isPrimary,
                                    onCheckedChange = {
                                        viewModel.updateBankAccount(index, account.copy(isPrimary = it))
                                    },
                                    enabled = !isBusy
                                )
                                Text("Primarni račun")
                            }
                            // Removes the account at this position; later cards then move up one
                            // index.
                            OutlinedButton(
                                onClick = { viewModel.removeBankAccount(index) },
                                enabled = !isBusy
                            ) {
                                Text("Ukloni")
                            }
                        }
                    }
                }
            }

            // A new account can only be added once a profile exists, and never while busy.
            OutlinedButton(
                onClick = viewModel::addBankAccount,
                enabled = !isBusy && profile != null,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Dodaj žiro račun")
            }

            Divider(modifier = Modifier.padding(vertical = 8.dp))

            // Needs a loaded profile, so nothing is saved or sent before load or pull has produced
            // one.
            Button(
                onClick = viewModel::saveLocalAndPush,
                enabled = !isBusy && profile != null,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Sačuvaj lokalno + pošalji na server")
            }

            // Unlike the other actions, this one ignores whether a profile exists, so it can fill
            // an empty screen from the server; it is blocked only while busy.
            Button(
                onClick = viewModel::pullFromServer,
                enabled = !isBusy,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Uzmi sa servera")
            }

            // Sends the current profile without the local save that the first button performs.
            Button(
                onClick = viewModel::pushToServer,
                enabled = !isBusy && profile != null,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Pošalji NAV podatke na server")
            }

            // The note sits at the end of the scrolling column, below the action buttons.
            Text(
                text = "PIB i Naziv firme su zaključani. Ostala polja se mogu ručno mijenjati i slati na server.",
                modifier = Modifier.padding(top = 8.dp)
            )
        }
    }
}
