/*
 * Reply to activateLicense; every field except status may be null.
 */
package com.bit.bitfiskal.data.remote

import com.google.gson.annotations.SerializedName

data class LicenseActivateResponse(
    val status: String,
    val company_id: Long?,
    val company_name: String?,
    val pib: String?,
    val message: String? = null,
    @SerializedName("expires_at_epoch_millis")
    val expiresAtEpochMillis: Long?,
    val device_id: Long? = null,
    val is_first_activation: Boolean? = null
)
