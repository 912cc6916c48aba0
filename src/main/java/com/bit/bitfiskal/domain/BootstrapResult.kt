/*
 * Carries the outcome of a bootstrap attempt: a success flag, a user message, optional activation
 * and provisioning responses, and a cache flag.
 */
package com.bit.bitfiskal.domain

import com.bit.bitfiskal.data.remote.DeviceProvisionResponse
import com.bit.bitfiskal.data.remote.LicenseActivateResponse

data class BootstrapResult(
    val success: Boolean,
    val message: String,
    val activateResponse: LicenseActivateResponse? = null,
    val provisionResponse: DeviceProvisionResponse? = null,
    val usedCache: Boolean = false
)
