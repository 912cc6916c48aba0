/*
 * Refresh reply; every field except status and is_app_enabled may be null.
 */
package com.bit.bitfiskal.data.remote

import com.google.gson.annotations.SerializedName

data class LicenseRefreshResponse(
    val status: String,
    val company_id: Long? = null,
    val company_name: String? = null,
    val pib: String? = null,

    @SerializedName("expires_at_epoch_millis")
    val expiresAtEpochMillis: Long? = null,

    val is_app_enabled: Boolean = true,

    val message: String? = null
)
