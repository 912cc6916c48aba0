/*
 * Bootstraps a device in two steps: it activates the license, then provisions the device through
 * the repository with retry, and turns each result into a BootstrapResult. A non-OK activation
 * stops before provisioning starts. Provisioning exceptions are caught and split into network and
 * other failures.
 */
package com.bit.bitfiskal.domain

import com.bit.bitfiskal.data.repository.ProvisioningRepository
import java.io.IOException
import java.net.SocketTimeoutException

class ProvisioningBootstrapUseCase(
    private val provisioningRepository: ProvisioningRepository
) {
    suspend operator fun invoke(
        licenseKey: String,
        deviceUuid: String,
        deviceName: String
    ): BootstrapResult {
        // This call sits outside the try, so an exception thrown during activation reaches the
        // caller instead of becoming a result.
        val activateResponse = provisioningRepository.activateLicense(
            licenseKey = licenseKey,
            deviceUuid = deviceUuid,
            deviceName = deviceName
        )

        // Any status other than "OK" ends the flow here with the server message or a fixed
        // fallback text, and provisioning is never attempted.
        if (activateResponse.status != "OK") {
            return BootstrapResult(
                success = false,
                message = activateResponse.message ?: "Aktivacija licence nije uspjela.",
                activateResponse = activateResponse
            )
        }

        return try {
            val provisionResponse = provisioningRepository.provisionDeviceWithRetry(
                licenseKey,
                deviceUuid
            )

            // Activation has succeeded at this point, so both responses are attached whether
            // provisioning reports OK or not.
            if (provisionResponse.status == "OK") {
                BootstrapResult(
                    success = true,
                    message = "Uređaj je uspješno aktiviran i provisionovan.",
                    activateResponse = activateResponse,
                    provisionResponse = provisionResponse
                )
            } else {
                BootstrapResult(
                    success = false,
                    message = provisionResponse.message ?: "Provisioning nije uspio.",
                    activateResponse = activateResponse,
                    provisionResponse = provisionResponse
                )
            }
        } catch (e: Exception) {
            // Network failures fall back to locally cached data
            if (e is IOException || e is SocketTimeoutException) {
                // This counts as success with usedCache set, but provisionResponse stays null, so
                // callers must not expect it.
                BootstrapResult(
                    success = true,
                    message = "Nema konekcije – korišćeni lokalni podaci.",
                    activateResponse = activateResponse,
                    usedCache = true
                )
            } else {
                // Any other exception becomes a failure that carries its message and keeps the
                // activation response.
                BootstrapResult(
                    success = false,
                    message = e.message ?: "Provisioning nije uspio.",
                    activateResponse = activateResponse
                )
            }
        }
    }
}
