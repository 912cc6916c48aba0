/*
 * Opens and closes a cash shift from the state of `ShiftViewModel`. With no open shift, it takes
 * an opening cash amount and opens one. With an open shift, it shows the running summary and a
 * confirm dialog for closing; the closed shifts are listed below either case. What the user types
 * lives in remembered local state and is handed to the view model as raw strings. Messages from
 * the view model are shown once in a snackbar and then cleared. `normalizeMoneyInput` filters the
 * opening cash as it is typed, and `ShiftRequiredScreen` is a separate prompt with two callbacks.
 */
package com.bit.bitfiskal.ui.shift

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.bit.bitfiskal.data.local.ShiftEntity
import com.bit.bitfiskal.presentation.ShiftViewModel

/**
 * The shift: open it with the opening cash, follow its sales, close it with the counted cash and
 * a note (the expected cash and the difference are kept), and the closed shifts.
 */
@Composable
fun ShiftScreen(viewModel: ShiftViewModel, onBack: () -> Unit) {
    // The `State` holder is kept, not its value, because the close confirm button receives it and
    // reads `state.value` when it runs.
    val state = viewModel.uiState.collectAsState()
    // The text fields and the dialog flag are held with `remember`, so they survive recomposition
    // but are reset when the screen leaves composition.
    val openingCash = remember { mutableStateOf("") }
    val closingCash = remember { mutableStateOf("") }
    val closeNote = remember { mutableStateOf("") }
    val showCloseDialog = remember { mutableStateOf(false) }
    val snackbar = remember { SnackbarHostState() }

    // The effect is keyed on the message, so it restarts whenever the message changes.
    // `showSnackbar` suspends until the snackbar is gone, and only then is the message cleared. A
    // new message arriving meanwhile cancels this run and starts one for the new text.
    LaunchedEffect(state.value.message) {
        state.value.message?.let {
            snackbar.showSnackbar(it)
            viewModel.clearMessage()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Smjena") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Nazad") }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbar) }
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).padding(16.dp).fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            val open = state.value.openShift
            // A null `openShift` selects the opening form; any open shift selects the summary and
            // the close button.
            if (open == null) {
                Text("Nema otvorene smjene.", style = MaterialTheme.typography.titleMedium)
                OutlinedTextField(
                    value = openingCash.value,
                    onValueChange = { openingCash.value = normalizeMoneyInput(it) },
                    label = { Text("Početna gotovina") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                // The filtered string is passed as is, and turning it into a number is left to
                // `openShift`. The button is disabled while `isSaving` is true.
                Button(
                    onClick = { viewModel.openShift(openingCash.value) },
                    enabled = !state.value.isSaving,
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Otvori smjenu") }
            } else {
                val summary = state.value.summary
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Falls back to the username when the operator's full name is null.
                        Text("Otvorena: ${ShiftViewModel.dateTime(open.openedAtEpochMillis)}")
                        Text("Operater: ${open.operatorFullName ?: open.operatorUsername}")
                        SummaryRow("Početna gotovina", open.openingCash)
                        Text("Fiskalizovani računi: ${summary.invoiceCount}")
                        SummaryRow("Ukupno", summary.totalAmount)
                        // The "Gotovina" row shows `summary.expectedCash` without the opening
                        // cash. The close dialog adds the two: opening 50.0 and expected 120.0
                        // give 170.0.
                        SummaryRow("Gotovina", summary.expectedCash)
                        SummaryRow("Kartica", summary.cardAmount)
                        SummaryRow("Virman", summary.accountAmount)
                        Text("Na čekanju: ${summary.pendingCount}  Neuspjeli: ${summary.failedCount}")
                    }
                }
                Button(
                    onClick = { showCloseDialog.value = true },
                    enabled = !state.value.isSaving,
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Zatvori smjenu") }
                // The dialog is in the composition only while the flag is true. Dismissing it sets
                // the flag back to false, and the typed closing cash and note are kept for the
                // next opening.
                if (showCloseDialog.value) {
                    AlertDialog(
                        onDismissRequest = { showCloseDialog.value = false },
                        title = { Text("Zatvaranje smjene") },
                        text = { CloseShiftFields(summary.expectedCash + open.openingCash, closingCash, closeNote)() },
                        confirmButton = { ConfirmCloseShiftButton(viewModel, closingCash, closeNote, showCloseDialog, state)() },
                        dismissButton = { DismissCloseDialogButton(showCloseDialog)() }
                    )
                }
            }
            HorizontalDivider()
            Text("Istorija smjena", style = MaterialTheme.typography.titleMedium)
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only shifts whose status equals `ShiftEntity.CLOSED` are listed; the open shift
                // appears in the card above instead.
                items(state.value.shifts.filter { it.status == ShiftEntity.CLOSED }) { shift -> ClosedShiftRow(shift) }
            }
        }
    }
}

/**
 * The prompt the sales screen shows while no shift is open.
 */
@Composable
fun ShiftRequiredScreen(onOpenShift: () -> Unit, onBack: () -> Unit) {
    // The prompt is centred vertically and does nothing itself; both buttons only forward to the
    // caller's callbacks.
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Smjena nije otvorena", style = MaterialTheme.typography.headlineSmall)
        Text("Za izdavanje računa potrebno je otvoriti smjenu.")
        Button(onClick = onOpenShift, modifier = Modifier.fillMaxWidth()) { Text("Otvori smjenu") }
        Button(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text("Nazad") }
    }
}

/** Keeps digits and one decimal separator, a comma becoming a dot: "12,5a" gives "12.5". */
fun normalizeMoneyInput(input: String): String {
    // Commas are replaced before the loop, so a comma and a dot both count toward the one allowed
    // separator. Later separators and all other characters, including a minus sign, are dropped:
    // "1,5.0" gives "1.50", and ".5" stays ".5". An empty input returns "". `Char.isDigit` also
    // accepts non-ASCII Unicode digits.
    val sb = StringBuilder()
    var separatorSeen = false
    for (c in input.replace(',', '.')) {
        if (c.isDigit()) sb.append(c)
        else if (c == '.' && !separatorSeen) {
            separatorSeen = true
            sb.append(c)
        }
    }
    return sb.toString()
}

/**
 * The label takes the remaining width, and the amount formatted by `ShiftViewModel.money` sits at
 * the right edge.
 */
@Composable
private fun SummaryRow(label: String, value: Double) {
    Row(modifier = Modifier.fillMaxWidth()) {
        Text(label, modifier = Modifier.weight(1f))
        Text(ShiftViewModel.money(value))
    }
}

/**
 * Null closing cash, expected cash or difference is shown as `money(0.0)`. The note line appears
 * only when a note was saved.
 */
@Composable
private fun ClosedShiftRow(shift: ShiftEntity) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text("${ShiftViewModel.dateTime(shift.openedAtEpochMillis)} – ${ShiftViewModel.dateTime(shift.closedAtEpochMillis)}")
            Text("Izbrojano: ${ShiftViewModel.money(shift.closingCash ?: 0.0)}  Očekivano: ${ShiftViewModel.money(shift.expectedCash ?: 0.0)}")
            Text("Razlika: ${ShiftViewModel.money(shift.differenceCash ?: 0.0)}")
            shift.note?.let { Text("Napomena: $it") }
        }
    }
}
