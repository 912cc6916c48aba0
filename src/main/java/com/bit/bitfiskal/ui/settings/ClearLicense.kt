/*
 * Removes the stored license through LicenseManager, then resets the settings screen state. The
 * expiry is cleared and a confirmation message is shown with no error.
 */
package com.bit.bitfiskal.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.bit.bitfiskal.license.LicenseManager

internal suspend fun clearLicense(
    context: Context,
    licenseStateState: MutableState<LicenseManager.LicenseState?>,
    expiresAtState: MutableState<Long?>,
    isErrorState: MutableState<Boolean>,
    messageState: MutableState<String>
) {
                                LicenseManager.clearLicense(context)
                                // The state is read back from LicenseManager after clearing rather
                                // than set to a fixed value, so the screen shows whatever state
                                // the manager now reports.
                                setLicenseState(licenseStateState,LicenseManager.getLicenseState(context))
                                setExpiresAt(expiresAtState,null)
                                setIsError(isErrorState,false)
                                setMessage(messageState,"Licenca je obrisana.")
                            }
