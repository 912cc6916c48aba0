/*
 * Refreshes device provisioning from the license and then restores data from the server, reporting
 * both outcomes in one message. Provisioning runs first and is reduced to a status line. The
 * restore result then sets the error flag and adds its own line after a newline. The running flag
 * is cleared in finally even if the restore throws.
 */
package com.bit.bitfiskal.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.bit.bitfiskal.App
import com.bit.bitfiskal.data.device.DeviceIdProvider
import com.bit.bitfiskal.license.LicenseManager
import com.bit.bitfiskal.sync.RestoreResult
import com.bit.bitfiskal.sync.SyncManager

suspend fun restoreFromServer(
    context: Context,
    app: App,
    isRestoreRunning: MutableState<Boolean>,
    isError: MutableState<Boolean>,
    messageState: MutableState<String>
) {
    isRestoreRunning.value = true

    try {
        // Provisioning problems only end up in the message; the restore still runs.
        val provisionStatusText =
            try {
                val licenseInfo = LicenseManager.getLicenseInfo(context)

                // Without an activated license no provisioning request is made, and the restore
                // still proceeds.
                if (licenseInfo == null) {
                    "Provisioning preskočen: licenca nije aktivirana."
                } else {
                    val deviceId = DeviceIdProvider.getDeviceId(context)

                    val provisionResponse =
                        app.provisioningRepository.provisionDevice(
                            licenseKey = licenseInfo.licenseKey,
                            deviceUuid = deviceId
                        )

                    // The response is stored before its status is checked, so a non-OK response is
                    // persisted as well.
                    app.provisioningRepository.persistProvisioningToCurrentDb(
                        response = provisionResponse
                    )

                    // Only the exact status string OK counts as success; any other status is shown
                    // with its optional message.
                    if (provisionResponse.status == "OK") {
                        "Provisioning povučen."
                    } else {
                        "Provisioning nije uspio: " +
                            provisionResponse.status + " " +
                            (provisionResponse.message ?: "")
                    }
                }
            } catch (exception: Exception) {
                "Provisioning greška: " +
                    (exception.message ?: "Nepoznata greška")
            }

        when (val result = SyncManager.restoreFromServer(context)) {
            is RestoreResult.Success -> {
                isError.value = false
                messageState.value =
                    provisionStatusText +
                        "\nRestore uspešan – podaci su povučeni sa servera."
            }

            is RestoreResult.Empty -> {
                isError.value = false
                messageState.value =
                    provisionStatusText +
                        "\nNa serveru nema podataka za ovu firmu."
            }

            is RestoreResult.Error -> {
                // Only a restore error sets the error flag; a failed provisioning step alone
                // leaves it false.
                isError.value = true
                messageState.value =
                    provisionStatusText +
                        "\nRESTORE_ERROR ${result.code}: ${result.message ?: ""}"
            }
        }
    } finally {
        isRestoreRunning.value = false
    }
}
