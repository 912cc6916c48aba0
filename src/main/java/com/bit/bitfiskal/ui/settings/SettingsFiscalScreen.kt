/*
 * Renders the fiscal settings from one snapshot of the view model's state flow. The list has a
 * header block with an optional message and the pull button, one row per provisioned business
 * unit, and a block with the ENU lines and the certificate. One row per operator follows. Buttons
 * call view model methods directly, and the next emitted state redraws the list. The operator rows
 * get the `State` holder itself rather than the snapshot. The small helpers below build the parts
 * of the unit rows and the operator PIN field; most are remembered so their lambdas keep the same
 * instance across recompositions.
 */
package com.bit.bitfiskal.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bit.bitfiskal.data.local.OperatorEntity
import com.bit.bitfiskal.data.local.ProvisionedBusinessUnitEntity

/**
 * Fiscal settings: the provisioned business units (one is primary), the ENUs, the certificate
 * state, the operators' PINs (editable by an admin), and a new pull of the fiscal data.
 */
@Composable
fun SettingsFiscalScreen(viewModel: FiscalSettingsViewModel, onBack: () -> Unit, isAdminOrDesktop: Boolean) {
    // The `State` holder is kept as well as its value because the operator rows take the holder.
    // `state` is only the value read during this composition.
    val uiState = viewModel.uiState.collectAsState()
    val state = uiState.value
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Fiskalna podešavanja") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Nazad") } }
            )
        }
    ) { padding ->
        LazyColumn(modifier = Modifier.padding(padding).fillMaxSize()) {
            item {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The message row exists only while the message is non-null. "OK" calls
                    // `clearMessage`, so the row disappears with the next emitted state.
                    state.message?.let {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(it, modifier = Modifier.weight(1f))
                            TextButton(onClick = viewModel::clearMessage) { Text("OK") }
                        }
                    }
                    // The button is disabled while `isBusy` is true, so a second pull cannot be
                    // pressed while one is marked as running.
                    Button(onClick = viewModel::pullFiscalData, enabled = !state.isBusy) { Text("Povuci fiskalne podatke") }
                    Text("Poslovne jedinice", style = MaterialTheme.typography.titleMedium)
                }
            }
            // The item count is taken from the unit list. The value returned by
            // `ProvisionedUnitItem` is invoked with this item scope as receiver and the row index.
            items(state.businessUnits.size) { index -> ProvisionedUnitItem(state.businessUnits, viewModel)(this, index) }
            item {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("ENU", style = MaterialTheme.typography.titleMedium)
                    // Each ENU becomes one line: internal code, TCR code and business unit code,
                    // separated by middle dots.
                    state.enuList.forEach { Text("${it.internalEnuCode} · TCR ${it.tcrCode} · PJ ${it.businessUnitCode}") }
                    Text("Certifikat", style = MaterialTheme.typography.titleMedium)
                    val cert = state.certificate
                    // A missing certificate shows a fixed text. In a present certificate, each
                    // null field shows as "-", e.g. no file name and no status gives "- · - ·
                    // ističe …".
                    Text(
                        if (cert == null) "Nema certifikata."
                        else "${cert.fileName ?: "-"} · ${cert.status ?: "-"} · ističe ${cert.expiryDate ?: "-"}"
                    )
                    Text("Operateri", style = MaterialTheme.typography.titleMedium)
                }
            }
            // Unlike the units, operator rows receive `uiState` (the holder) along with the admin
            // flag that gates PIN edits.
            items(state.operators.size) { index -> OperatorItem(state.operators, isAdminOrDesktop, viewModel, uiState)(this, index) }
        }
    }
}

/**
 * The headline is the unit name followed by its code in parentheses, e.g. "Centrala (ab123cd456)".
 */
@Composable
internal fun ProvisionedUnitHeadline(entity: ProvisionedBusinessUnitEntity) = Text("${entity.unitName} (${entity.unitCode})")

/** The unit's address and whether it is primary; another unit can be made primary here. */
@Composable
internal fun ProvisionedUnitSupporting(entity: ProvisionedBusinessUnitEntity, viewModel: FiscalSettingsViewModel) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Null address and city parts are dropped, and "neaktivna" is appended only for an
        // inactive unit. Example: address null, city "Podgorica", inactive gives "Podgorica,
        // neaktivna". With nothing left, the text is empty.
        Text(
            listOfNotNull(entity.address, entity.city, if (entity.isActive) null else "neaktivna").joinToString(", "),
            modifier = Modifier.weight(1f)
        )
        // A primary unit shows a label instead of the button, so the current primary cannot be
        // selected again. Any other unit passes its `id` to `onPrimaryBusinessUnitSelected`.
        if (entity.isPrimary) {
            Text("Primarna", color = MaterialTheme.colorScheme.primary)
        } else {
            TextButton(onClick = { viewModel.onPrimaryBusinessUnitSelected(entity.id) }) { Text("Postavi kao primarnu") }
        }
    }
}

/**
 * Reads the holder's current value. Called from composition, that read subscribes the caller to
 * later changes.
 */
internal fun settingsFiscalScreenState(uiState: State<FiscalSettingsUiState>): FiscalSettingsUiState = uiState.value

/** An admin's edit goes to the view model's draft PINs; others cannot change it. */
@Composable
internal fun rememberOperatorPinChanged(isAdmin: Boolean, viewModel: FiscalSettingsViewModel, operator: OperatorEntity): (String) -> Unit =
    remember(isAdmin, viewModel, operator) { { value: String -> if (isAdmin) viewModel.onOperatorPinChanged(operator.id, value) } }

/**
 * Remembered with no keys, so the same label lambda is reused for the whole time the caller stays
 * composed.
 */
@Composable
internal fun rememberPinLabel(): @Composable () -> Unit = remember { { Text("PIN") } }

/**
 * Keyed on the view model and the operator, so a changed operator entity produces a new lambda.
 * The action saves that operator's PIN through `saveOperatorPin`.
 */
@Composable
internal fun rememberResetPinAction(viewModel: FiscalSettingsViewModel, operator: OperatorEntity): () -> Unit =
    remember(viewModel, operator) { { viewModel.saveOperatorPin(operator) } }

/**
 * The button content lambda is remembered once with no keys, like the label.
 */
@Composable
internal fun rememberResetPinContent(): @Composable RowScope.() -> Unit = remember { { Text("Sačuvaj PIN") } }
