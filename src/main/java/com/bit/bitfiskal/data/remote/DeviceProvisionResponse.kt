/*
 * Reply to provisioning that can carry company, business units, operators, enu entries,
 * certificate and settings.
 */
package com.bit.bitfiskal.data.remote

/**
 * Only status is required, since every other field is nullable or defaults to empty, and
 * no_changes defaults to 0.
 */
data class DeviceProvisionResponse(
    val status: String,
    val message: String? = null,
    val company: ProvisionCompanyDto? = null,
    val business_units: List<ProvisionBusinessUnitDto> = emptyList(),
    val operators: List<ProvisionOperatorDto> = emptyList(),
    val enu: ProvisionEnuDto? = null,
    val enu_list: List<ProvisionEnuDto> = emptyList(),
    val certificate: ProvisionCertificateDto? = null,
    val settings: ProvisionSettingsDto? = null,
    val provision_version: Long? = null,
    val no_changes: Int? = 0
)
