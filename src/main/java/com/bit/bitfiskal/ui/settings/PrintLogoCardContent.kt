/*
 * Builds the logo section of a settings card. A switch chooses between a provisioned logo and a
 * locally entered URI. One button opens a picker filtered to images, and another starts pulling
 * the provisioned logo. All mutable values are MutableState objects passed in by the caller, so
 * changes made here are visible outside and the other way round. The pull runs in the supplied
 * coroutine scope through pullProvisionedLogo, which receives the same switch and running-flag
 * states.
 */
package com.bit.bitfiskal.ui.settings

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bit.bitfiskal.data.local.ProvisioningStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Only holds references. The picker's result is delivered to logoPickerLauncher's own callback,
 * not to this class.
 */
internal class PrintLogoCardContent(
    private val logoPickerLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val provisioningStore: ProvisioningStore,
    private val useProvisionedLogo: MutableState<Boolean>,
    private val localLogoUri: MutableState<String>,
    private val snackHostState: SnackbarHostState,
    private val isLogoPullRunning: MutableState<Boolean>
) {
    @Composable
    fun Content(columnScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text("Logo")
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text("Koristi provisioning logo")
                // Flipping the switch also enables or disables the URI field below, because both
                // read useProvisionedLogo.
                Switch(
                    checked = useProvisionedLogo.value,
                    onCheckedChange = { useProvisionedLogo.value = it }
                )
            }

            // Editable only while the switch is off. Text already in localLogoUri is kept, not
            // cleared, when the field is disabled.
            OutlinedTextField(
                value = localLogoUri.value,
                onValueChange = { localLogoUri.value = it },
                label = { Text("Lokalna URI za logo") },
                enabled = !useProvisionedLogo.value,
                modifier = Modifier.fillMaxWidth()
            )

            OutlinedButton(
                onClick = { logoPickerLauncher.launch(arrayOf("image/*")) },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Odaberi lokalni logo")
            }

            // The pull runs as a coroutine, so the click handler returns at once. The button stays
            // disabled for as long as isLogoPullRunning is true.
            OutlinedButton(
                onClick = {
                    coroutineScope.launch {
                        pullProvisionedLogo(
                            context = context,
                            snackHostState = snackHostState,
                            provisioningStore = provisioningStore,
                            useProvisionedLogo = useProvisionedLogo,
                            isLogoPullRunning = isLogoPullRunning
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isLogoPullRunning.value
            ) {
                // The label is chosen from isLogoPullRunning, so it changes when that state
                // changes.
                PullLogoLabel(isLogoPullRunning = isLogoPullRunning)
            }
        }
    }
}
