/*
 * Draws the fiscal queue admin screen from FiscalQueueAdminViewModel's uiState: a status count
 * line, bulk retry and clean-up buttons, an optional dismissible message and a lazy list of queue
 * entries. Every action button calls straight into the view model and is disabled while
 * state.isBusy is true, so nothing can be started again from here while an operation runs.
 * QueueRow renders one FiscalQueueEntity and offers a per-invoice retry only for the two failed
 * statuses.
 */
package com.bit.bitfiskal.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bit.bitfiskal.data.local.FiscalQueueEntity
import com.bit.bitfiskal.presentation.FiscalQueueAdminViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The fiscal queue: counts by status, each queued invoice with its attempts and last error, and
 * the retry and clean-up actions.
 */
@Composable
fun FiscalQueueAdminScreen(viewModel: FiscalQueueAdminViewModel, onBack: () -> Unit) {
    // collectAsState recomposes on each new state, so counts, busy flag, message and list always
    // change together.
    val state by viewModel.uiState.collectAsState()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Red fiskalizacije") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Nazad") } }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).padding(12.dp).fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                "Na čekanju: ${state.pendingCount}  Neuspjeli: ${state.failedCount}  " +
                    "Trajno neuspjeli: ${state.terminalFailedCount}  Završeni: ${state.doneCount}"
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = viewModel::retryAllFailed, enabled = !state.isBusy) { Text("Ponovi neuspjele") }
                Button(onClick = viewModel::retryAllTerminalFailed, enabled = !state.isBusy) { Text("Ponovi trajne") }
            }
            // The 7 passed here is the age limit the button text names in days, so the number and
            // the label must change together.
            OutlinedButton(onClick = { viewModel.clearDoneOlderThan(7) }, enabled = !state.isBusy) {
                Text("Obriši završene starije od 7 dana")
            }
            // The message row exists only while state.message is non-null; OK hands dismissal back
            // to the view model's clearMessage.
            state.message?.let {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(it, modifier = Modifier.weight(1f))
                    TextButton(onClick = viewModel::clearMessage) { Text("OK") }
                }
            }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Rows are keyed by the queue entry id, so each row keeps its identity as entries
                // move or disappear, while the retry itself targets entry.invoiceId.
                items(state.items, key = { it.id }) { entry ->
                    QueueRow(entry, enabled = !state.isBusy, onRetry = { viewModel.retryInvoice(entry.invoiceId) })
                }
            }
        }
    }
}

@Composable
private fun QueueRow(entry: FiscalQueueEntity, enabled: Boolean, onRetry: () -> Unit) {
    // Built on each row call; formats updatedAtEpochMillis as day.month.year hours:minutes in the
    // device's default locale and time zone.
    val format = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Račun #${entry.invoiceId} · ${entry.status}", style = MaterialTheme.typography.titleSmall)
                Text("Pokušaji: ${entry.attempts} · ${format.format(Date(entry.updatedAtEpochMillis))}")
                // lastError appears in the error colour only when set; null adds no line.
                entry.lastError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
            // Only failed rows are offered for a retry.
            if (entry.status == FiscalQueueEntity.FAILED || entry.status == FiscalQueueEntity.TERMINAL_FAILED) {
                // enabled carries the screen's !isBusy, so a per-row retry is blocked while a bulk
                // action runs.
                TextButton(onClick = onRetry, enabled = enabled) { Text("Ponovi") }
            }
        }
    }
}
