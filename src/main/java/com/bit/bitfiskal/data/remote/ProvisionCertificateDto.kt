package com.bit.bitfiskal.data.remote

/** Certificate metadata. */
data class ProvisionCertificateDto(
    val download_url: String? = null,
    val password:     String? = null,
    val filename:     String? = null,
    val expiry_date:  String? = null,
    val status:       String? = null,
)
