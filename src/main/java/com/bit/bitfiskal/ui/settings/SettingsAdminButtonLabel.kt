/*
 * Draws the content of the save-license button. While activation runs it shows a small spinner,
 * and otherwise the save label. The same flag that activateLicense sets and clears decides which
 * one appears.
 */
package com.bit.bitfiskal.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.SettingsAdminButtonLabel(
    isLicenseActivatingState: MutableState<Boolean>
) {
                                // Reading the MutableState here causes recomposition whenever
                                // activateLicense flips the flag, so the label switches without
                                // extra wiring.
                                if (getIsLicenseActivating(isLicenseActivatingState)) {
                                    // The 18 dp height keeps the spinner small enough to fit
                                    // inside the button row.
                                    CircularProgressIndicator(
                                        modifier = androidx.compose.ui.Modifier.height(18.dp),
                                        strokeWidth = 2.dp
                                    )
                                } else {
                                    Text("Sačuvaj licencu")
                                }
}
