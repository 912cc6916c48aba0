/*
 * Loads the company profile, the primary active business unit and its enu record, and bundles them
 * into PreviewDependencies for invoice printing.
 */
package com.bit.bitfiskal.ui.invoice

import com.bit.bitfiskal.App

internal suspend fun loadInvoicePrintDeps(app: App): PreviewDependencies {
    val companyProfile = app.companyProfileRepository.get()
    val business = app.db.provisionedBusinessUnitDao().getPrimaryActiveBusinessUnit()
    // With no business unit or unit code, enu stays null and no query runs.
    val enu = business?.unitCode?.let {
        app.db.provisionedEnuDao().getByBusinessUnitCode(it)
    }
    return PreviewDependencies(
        companyProfile = companyProfile,
        businessUnit = business,
        enu = enu,
    )
}
