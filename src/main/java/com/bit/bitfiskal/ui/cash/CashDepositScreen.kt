/*
 * Renders a cash register screen where the user records a deposit or a withdrawal and sees the
 * list of recorded cash movements. CashDepositScreen keeps the typed amount and the chosen type as
 * state and checks the amount on click. It then passes the amount to
 * InvoiceViewModel.registerCashMovement, whose callback picks a snackbar message and clears the
 * submitting flag. The history comes from viewModel.cashMovements. Each entry is drawn by
 * CashMovementItem, which sends retry taps back to the view model through retryCashMovementFiscal.
 */
package com.bit.bitfiskal.ui.cash

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.bit.bitfiskal.data.local.CashMovementEntity
import com.bit.bitfiskal.data.remote.CashMovementType
import com.bit.bitfiskal.domain.model.InvoiceStatus
import com.bit.bitfiskal.presentation.InvoiceViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CashDepositScreen(
    viewModel: InvoiceViewModel,
    onBack: () -> Unit
) {
    // One snackbar host and one coroutine scope serve both the submit feedback and the retry
    // feedback, so a newer message waits behind one already showing.
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    // Collected as state, so the history section recomposes each time the view model emits a new
    // list.
    val movements by viewModel.cashMovements.collectAsState()

    // amountText and isWithdrawal use rememberSaveable and survive configuration changes;
    // isSubmitting uses plain remember and starts again at false when the screen is recreated.
    var amountText by rememberSaveable { mutableStateOf("") }
    var isWithdrawal by rememberSaveable { mutableStateOf(false) }
    var isSubmitting by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Registar kase") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = Icons.Default.ArrowBack,
                            contentDescription = "Nazad"
                        )
                    }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbar) }
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .padding(16.dp)
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Vrsta transakcije",
                style = MaterialTheme.typography.titleMedium
            )
            Spacer(Modifier.height(8.dp))

            // The two chips act as one radio choice, since both read and write the single
            // isWithdrawal flag.
            Row {
                FilterChip(
                    selected = !isWithdrawal,
                    onClick = { isWithdrawal = false },
                    label = { Text("Depozit") }
                )
                Spacer(Modifier.width(8.dp))
                FilterChip(
                    selected = isWithdrawal,
                    onClick = { isWithdrawal = true },
                    label = { Text("Podizanje") }
                )
            }

            Spacer(Modifier.height(24.dp))

            // The field keeps the raw text; it is parsed only when the button is pressed, so
            // partial input such as "12," is allowed while typing.
            OutlinedTextField(
                value = amountText,
                onValueChange = { amountText = it },
                label = { Text("Iznos (€)") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth()
            )

            Spacer(Modifier.height(8.dp))

            // The one-time initial deposit note is shown only while deposit is selected.
            if (!isWithdrawal) {
                Text(
                    "Početni depozit se može poslati samo jedanput prije prvog fiskalizovanog računa.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            Spacer(Modifier.height(24.dp))

            // The button is disabled while submitting, and onClick checks the flag again to catch
            // a second tap before recomposition disables it. A comma is turned into a dot before
            // parsing, so "12,50" gives 12.5. "1.000,50" becomes "1.000.50" and is rejected as
            // null.
            Button(
                modifier = Modifier.fillMaxWidth(),
                enabled = !isSubmitting,
                onClick = {
                    if (isSubmitting) return@Button

                    keyboard?.hide()
                    focusManager.clearFocus()

                    val amount = amountText
                        .replace(",", ".")
                        .toDoubleOrNull()

                    if (amount == null || amount < 0.0) {
                        // showSnackbar suspends until the message is dismissed, so it runs in the
                        // scope and the click handler returns at once.
                        scope.launch {
                            snackbar.showSnackbar("Unesite ispravan iznos (>= 0).")
                        }
                        // Returns before isSubmitting is set, so the user can correct the amount
                        // and press again.
                        return@Button
                    }

                    // Za podizanje nema smisla slati nulu
                    if (isWithdrawal && amount == 0.0) {
                        // Zero passes for a deposit but is refused here for a withdrawal.
                        scope.launch {
                            snackbar.showSnackbar("Iznos podizanja mora biti veći od 0.")
                        }
                        return@Button
                    }

                    isSubmitting = true

                    viewModel.registerCashMovement(
                        amount = amount,
                        isWithdrawal = isWithdrawal
                    ) { success, message ->
                        scope.launch {
                            // Success always wins. Otherwise a non-blank message from the view
                            // model is shown, and only without one does the type-specific fallback
                            // text apply.
                            val feedback = when {
                                success -> {
                                    if (isWithdrawal) {
                                        "Podizanje je uspješno registrovano."
                                    } else {
                                        "Depozit je uspješno registrovan."
                                    }
                                }
                                !message.isNullOrBlank() -> message
                                isWithdrawal -> "Podizanje nije poslato. Provjerite konekciju i pokušajte ponovo."
                                else -> "Registracija početnog depozita nije prošla. Pokušajte ponovo kada budete online."
                            }
                            // The amount is cleared only on success, so after a failure the same
                            // value can be sent again unchanged.
                            if (success) amountText = ""
                            snackbar.showSnackbar(feedback)
                        }
                        // This runs in the callback itself, not in the launched coroutine, so the
                        // button is enabled again without waiting for the snackbar to close.
                        isSubmitting = false
                    }
                }
            ) {
                Text(
                    when {
                        // The submitting label takes priority over the type label while a request
                        // is in flight.
                        isSubmitting -> "Slanje..."
                        isWithdrawal -> "Registruj podizanje"
                        else -> "Registruj depozit"
                    }
                )
            }

            Spacer(Modifier.height(32.dp))

            Text(
                text = "Istorija depozita i podizanja",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(8.dp))

            // An empty list shows a placeholder text instead of an empty LazyColumn.
            if (movements.isEmpty()) {
                Text(
                    text = "Još nema registrovanih promjena gotovine u ovoj sesiji.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            } else {
                // weight(1f) gives the list the height left below the form, so the list scrolls
                // while the form above stays in place.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                ) {
                    // Each row gets a retry handler that passes only the movement id to the view
                    // model.
                    items(movements) { m ->
                        CashMovementItem(
                            movement = m,
                            onRetryFiscal = { movement ->
                                viewModel.retryCashMovementFiscal(movement.id) { _, msg ->
                                    scope.launch {
                                        // The success flag from the retry callback is not read;
                                        // the view model's message is shown when it is non-null,
                                        // otherwise a fixed notice.
                                        snackbar.showSnackbar(
                                            msg ?: "Ponovni pokušaj fiskalizacije je poslat."
                                        )
                                    }
                                }
                            }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one movement as a type label with a signed amount, its date, a status label, a retry
 * button for failed fiscalization, and any stored error text.
 */
@Composable
internal fun CashMovementItem(
    movement: CashMovementEntity,
    onRetryFiscal: (CashMovementEntity) -> Unit
) {
    // Remembered per item, so the formatter is built once per row position and not on every
    // recomposition.
    val dateFormat = remember { SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()) }

    // Both INITIAL and DEPOSIT get the same label, so the list does not tell an initial deposit
    // apart from a later one.
    val typeText = when (movement.type) {
        CashMovementType.INITIAL -> "Depozit"
        CashMovementType.DEPOSIT -> "Depozit"
        CashMovementType.WITHDRAWAL -> "Podizanje gotovine"
    }

    // Only withdrawals get a minus sign; both deposit types show a plus.
    val sign = if (movement.type == CashMovementType.WITHDRAWAL) "-" else "+"
    // Uses the device locale, so 12.5 shows as "12.50 €" in an English locale and "12,50 €" where
    // the comma is the decimal separator.
    val amountText = String.format(Locale.getDefault(), "%.2f €", movement.amount)
    // Epoch milliseconds are shown in the device's default time zone, for example "05.03.2024
    // 14:30".
    val dateText = dateFormat.format(Date(movement.createdAtEpochMillis))

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(typeText, style = MaterialTheme.typography.bodyMedium)
            Text(
                "$sign$amountText",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium
            )
        }

        Text(
            dateText,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // The when is an expression over the enum, so the compiler requires every
            // InvoiceStatus to have a label.
            val statusLabel = when (movement.status) {
                InvoiceStatus.FISCALIZED -> "FISKALIZOVANO"
                InvoiceStatus.PENDING_FISCAL -> "OFFLINE"
                InvoiceStatus.FISCAL_FAILED -> "GREŠKA"
                InvoiceStatus.DRAFT -> "DRAFT"
                InvoiceStatus.CORRECTED -> "KORIGOVAN"
            }
            // Only pending and failed statuses get a distinct color; all other statuses share the
            // muted variant color.
            val statusColor = when (movement.status) {
                InvoiceStatus.PENDING_FISCAL -> MaterialTheme.colorScheme.tertiary
                InvoiceStatus.FISCAL_FAILED -> MaterialTheme.colorScheme.error
                else -> MaterialTheme.colorScheme.onSurfaceVariant
            }
            Text(
                statusLabel,
                style = MaterialTheme.typography.labelSmall,
                color = statusColor
            )

            // Retry is offered only for FISCAL_FAILED; pending movements show no button.
            if (movement.status == InvoiceStatus.FISCAL_FAILED) {
                TextButton(onClick = { onRetryFiscal(movement) }) {
                    Text("Pokušaj ponovo")
                }
            }
        }

        // The error text appears whenever the entity holds a non-blank message, whatever its
        // status.
        if (!movement.fiscalErrorMessage.isNullOrBlank()) {
            Text(
                movement.fiscalErrorMessage!!,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error
            )
        }
    }
}
