/*
 * Draws an administrator settings screen in Jetpack Compose, with licence, synchronisation and
 * diagnostics sections built from state holders that the caller owns. Every flag, text and licence
 * value lives in a MutableState passed into the constructor. Reading those holders inside invoke
 * subscribes the layout to recomposition whenever any job changes them. Button clicks launch the
 * licence, sync, restore and catalog operations on the supplied coroutine scope and hand them the
 * same holders, so those operations can report progress, errors and messages back to this screen.
 * The running flags are cross-checked so that licence activation, sync, restore and catalog jobs
 * are not started while a conflicting one is flagged as running.
 */
package com.bit.bitfiskal.ui.settings

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bit.bitfiskal.App
import com.bit.bitfiskal.license.LicenseManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The class keeps no state of its own and only wraps the caller's holders, so a new instance built
 * over the same holders shows the same values.
 */
internal class SettingsAdminScreenContent(
    private val scope: CoroutineScope,
    private val context: Context,
    private val app: App,
    private val onBack: () -> Unit,
    private val licenseKeyState: MutableState<String>,
    private val isLicenseActivatingState: MutableState<Boolean>,
    private val isSyncRunningState: MutableState<Boolean>,
    private val isRestoreRunningState: MutableState<Boolean>,
    private val isErrorState: MutableState<Boolean>,
    private val messageState: MutableState<String>,
    private val licenseStateState: MutableState<LicenseManager.LicenseState?>,
    private val expiresAtState: MutableState<Long?>,
    private val isCatalogPushRunningState: MutableState<Boolean>,
    private val isCatalogPullRunningState: MutableState<Boolean>,
    private val showDeleteCatalogDialogState: MutableState<Boolean>,
    private val showFiscalQueueScreenState: MutableState<Boolean>
) {
    /**
     * Declared var so the text field can write typed input straight back into licenseKeyState; the
     * other delegates below are read-only, except the two screen flags.
     */
    private var licenseKey by licenseKeyState
    private val isLicenseActivating by isLicenseActivatingState
    private val isSyncRunning by isSyncRunningState
    private val isRestoreRunning by isRestoreRunningState
    private val isError by isErrorState
    private val message by messageState
    private val licenseState by licenseStateState
    private val expiresAt by expiresAtState
    private val isCatalogPushRunning by isCatalogPushRunningState
    private val isCatalogPullRunning by isCatalogPullRunningState
    /**
     * These two flags are only ever set to true here; clearing them is left to other code that
     * holds the same MutableState instances.
     */
    private var showDeleteCatalogDialog by showDeleteCatalogDialogState
    private var showFiscalQueueScreen by showFiscalQueueScreenState

    /**
     * As an operator invoke, an instance is called like a composable function with the padding
     * supplied by its host. The host padding is applied first, then a fixed 24 dp inset, and the
     * whole column scrolls vertically so the long list of buttons stays reachable on short
     * screens.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Column(
            modifier = Modifier
                .padding(padding)
                .padding(24.dp)
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            Text(
                text = "Licenca",
                style = MaterialTheme.typography.titleLarge
                    .copy(fontWeight = FontWeight.Bold)
            )

            Spacer(modifier = Modifier.height(16.dp))

            // Each keystroke writes into licenseKeyState through the delegate, which recomposes
            // the field with the new value; without that write-back the field would keep showing
            // the old text.
            OutlinedTextField(
                value = licenseKey,
                onValueChange = { licenseKey = it },
                label = { LicenseFieldLabel() },
                modifier = Modifier.fillMaxWidth()
            )

            Spacer(modifier = Modifier.height(16.dp))

            // Disabled while activation, sync or restore is flagged as running, so this button
            // cannot start an activation while any of those three flags is set.
            Button(
                onClick = {
                    scope.launch {
                        // The holders themselves, not their current values, are passed so the
                        // launched work can read the typed key and write the activation flag,
                        // licence state, expiry and message back to this screen.
                        activateLicense(
                            context,
                            licenseKeyState,
                            isErrorState,
                            messageState,
                            isLicenseActivatingState,
                            licenseStateState,
                            expiresAtState
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isLicenseActivating && !isSyncRunning && !isRestoreRunning
            ) {
                SettingsAdminButtonLabel(isLicenseActivatingState)
            }

            Spacer(modifier = Modifier.height(12.dp))

            // Unlike the other actions, this one has no enabled guard, so validation can be
            // launched even while activation, sync or restore is flagged as running.
            TextButton(
                onClick = {
                    scope.launch {
                        validateLicense(
                            context,
                            licenseStateState,
                            expiresAtState,
                            isErrorState,
                            messageState
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                ValidateLabel()
            }

            Spacer(modifier = Modifier.height(16.dp))

            Text(
                text = "Status licence:",
                fontWeight = FontWeight.Bold
            )

            Spacer(modifier = Modifier.height(4.dp))

            // The when has no else branch, so it must cover null plus every LicenseState constant;
            // adding a constant to that enum stops this from compiling until a label is added
            // here. A null state shows the loading text.
            Text(
                text = when (licenseState) {
                    null -> "Učitavanje..."
                    LicenseManager.LicenseState.VALID -> "VALIDNA"
                    LicenseManager.LicenseState.EXPIRED -> "ISTEKLA"
                    LicenseManager.LicenseState.NOT_ACTIVATED -> "NIJE AKTIVIRANA"
                }
            )

            // Date reads expiresAt as epoch milliseconds, and the line shows it as day.month.year
            // hours:minutes on a 24-hour clock, in the device's default locale and time zone. When
            // expiresAt is null, both the expiry line and its spacer are left out.
            expiresAt?.let {
                Spacer(modifier = Modifier.height(4.dp))
                val formatter = SimpleDateFormat(
                    "dd.MM.yyyy HH:mm",
                    Locale.getDefault()
                )
                Text(
                    text = "Ističe: ${formatter.format(Date(it))}"
                )
            }

            Spacer(modifier = Modifier.height(24.dp))
            Divider()
            Spacer(modifier = Modifier.height(16.dp))

            Text(
                text = "Sinhronizacija",
                style = MaterialTheme.typography.titleLarge
                    .copy(fontWeight = FontWeight.Bold)
            )

            Spacer(modifier = Modifier.height(16.dp))

            // The guard in onClick repeats the enabled condition, checked against the values at
            // the moment of the click rather than at the last recomposition.
            Button(
                onClick = {
                    if (!isSyncRunning && !isRestoreRunning && !isLicenseActivating) {
                        scope.launch {
                            pushUnsynced(context, isSyncRunningState, isErrorState, messageState)
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isSyncRunning && !isRestoreRunning && !isLicenseActivating
            ) {
                SyncButtonText(isSyncRunningState)
            }

            Spacer(modifier = Modifier.height(8.dp))

            // Restore also receives app and is blocked by the same three flags as sync, so sync
            // and restore are never both started from this screen.
            Button(
                onClick = {
                    if (!isSyncRunning && !isRestoreRunning && !isLicenseActivating) {
                        scope.launch {
                            restoreFromServer(
                                context, app, isRestoreRunningState,
                                isErrorState, messageState
                            )
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isSyncRunning && !isRestoreRunning && !isLicenseActivating
            ) {
                RestoreButtonText(isRestoreRunningState)
            }

            Spacer(modifier = Modifier.height(8.dp))

            // Push and pull exclude each other at click time: a push starts only when neither
            // catalog job and none of the sync, restore or activation jobs is flagged as running.
            Button(
                onClick = {
                    if (!isSyncRunning && !isRestoreRunning && !isLicenseActivating &&
                        !isCatalogPullRunning && !isCatalogPushRunning
                    ) {
                        scope.launch {
                            pushCatalog(context, isCatalogPushRunningState, isErrorState, messageState)
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isSyncRunning && !isRestoreRunning && !isLicenseActivating &&
                    !isCatalogPushRunning
            ) {
                PushCatalogButtonLabel(isCatalogPushRunningState)
            }

            Spacer(modifier = Modifier.height(8.dp))

            // Uses the same exclusion as the push button, so a pull is not started while a push,
            // sync, restore or activation is flagged as running.
            Button(
                onClick = {
                    if (!isSyncRunning && !isRestoreRunning && !isLicenseActivating &&
                        !isCatalogPullRunning && !isCatalogPushRunning
                    ) {
                        scope.launch {
                            pullCatalog(context, isCatalogPullRunningState, isErrorState, messageState)
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isSyncRunning && !isRestoreRunning && !isLicenseActivating &&
                    !isCatalogPullRunning
            ) {
                PullCatalogButtonLabel(isCatalogPullRunningState)
            }

            Spacer(modifier = Modifier.height(24.dp))

            // Only raises the flag; this content draws no confirmation dialog and deletes nothing
            // itself, and the button has no running-job guard.
            Button(
                onClick = { showDeleteCatalogDialog = true },
                modifier = Modifier.fillMaxWidth()
            ) {
                DeleteCatalogLabel()
            }

            Spacer(modifier = Modifier.height(24.dp))
            Divider()
            Spacer(modifier = Modifier.height(16.dp))

            Text(
                text = "Servis / dijagnostika",
                style = MaterialTheme.typography.titleLarge
                    .copy(fontWeight = FontWeight.Bold)
            )

            Spacer(modifier = Modifier.height(16.dp))

            // Sets showFiscalQueueScreenState to true; this method performs no navigation itself.
            Button(
                onClick = { showFiscalQueueScreen = true },
                modifier = Modifier.fillMaxWidth()
            ) {
                FiscalQueueLabel()
            }

            Spacer(modifier = Modifier.height(24.dp))

            // The message uses the theme's error colour when isError is set and the primary colour
            // otherwise, so the same text slot reports both success and failure.
            message?.let {
                Text(
                    text = it,
                    color = if (isError)
                        MaterialTheme.colorScheme.error
                    else
                        MaterialTheme.colorScheme.primary
                )
            }

            Spacer(modifier = Modifier.height(24.dp))

            // The back button appears only while a non-blank message is shown with isError false;
            // an error message, or an empty or blank text, keeps it hidden.
            if (!isError && !message.isNullOrBlank()) {
                Button(
                    onClick = onBack,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    BackLabel()
                }
            }
        }
    }
}
