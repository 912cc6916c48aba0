package com.bit.bitfiskal.data.remote

/** ENU device metadata. */
data class ProvisionEnuDto(
    val id:                 Long,
    val internal_enu_code:  String? = null,
    val tcr_code:           String? = null,
    val business_unit_code: String? = null,
    val software_code:      String? = null,
    val maintainer_code:    String? = null,
    val valid_from:         String? = null,
)
