/*
 * Holds one immutable snapshot of the fiscal settings screen: business units, operators, ENU
 * entries, an optional certificate, a busy flag and an optional message.
 */
package com.bit.bitfiskal.ui.settings

import com.bit.bitfiskal.data.local.OperatorEntity
import com.bit.bitfiskal.data.local.ProvisionedBusinessUnitEntity
import com.bit.bitfiskal.data.local.ProvisionedCertificateEntity
import com.bit.bitfiskal.data.local.ProvisionedEnuEntity

/**
 * Every field has a default, so an instance built with no arguments is empty and idle, with no
 * certificate or message. Since all fields are val, changes need a new instance, such as one made
 * with copy().
 */
data class FiscalSettingsUiState(
    val businessUnits: List<ProvisionedBusinessUnitEntity> = emptyList(),
    val operators: List<OperatorEntity> = emptyList(),
    val enuList: List<ProvisionedEnuEntity> = emptyList(),
    val certificate: ProvisionedCertificateEntity? = null,
    val isBusy: Boolean = false,
    val message: String? = null
)
