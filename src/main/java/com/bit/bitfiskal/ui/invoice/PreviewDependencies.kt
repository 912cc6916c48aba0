package com.bit.bitfiskal.ui.invoice

import com.bit.bitfiskal.data.local.CompanyProfileEntity
import com.bit.bitfiskal.data.local.ProvisionedBusinessUnitEntity
import com.bit.bitfiskal.data.local.ProvisionedEnuEntity

/** Kupi osnovne podatke za preview. */
internal data class PreviewDependencies(
    val companyProfile: CompanyProfileEntity?,
    val businessUnit: ProvisionedBusinessUnitEntity?,
    val enu: ProvisionedEnuEntity?
)
