/*
 * Asks the server to assign the next invoice sequence number for this device's business unit and
 * TCR codes. It throws IllegalStateException when there is no license, when either code is
 * missing, or when the server does not return OK together with a number.
 */
package com.bit.bitfiskal.sync

import android.content.Context
import com.bit.bitfiskal.App
import com.bit.bitfiskal.data.device.DeviceIdProvider
import com.bit.bitfiskal.data.remote.ApiClient
import com.bit.bitfiskal.data.remote.InvoiceNextNumberRequest
import com.bit.bitfiskal.domain.model.PaymentMethod
import com.bit.bitfiskal.license.LicenseManager
import java.util.Locale

/**
 * Trazi od servera dodjelu sljedeceg broja racuna za PJ i ENU ovog uredaja.
 */
internal suspend fun requestNextInvoiceNumberBlock(
    context: Context,
    invoiceType: String,
    paymentMethod: PaymentMethod,
): Long {
    val licenseInfo =
        LicenseManager.getLicenseInfo(context)
            ?: throw IllegalStateException("Licenca nije aktivirana")

    val app = context.applicationContext as App
    val deviceId = DeviceIdProvider.getDeviceId(context)
    // orEmpty turns a null code into an empty string, so the blank check below covers both missing
    // and blank codes.
    val businessUnitCode = app.provisioningStore.getBusinessUnitCode().orEmpty()
    val tcrCode = app.provisioningStore.getTcrCode().orEmpty()

    if (businessUnitCode.isBlank() || tcrCode.isBlank()) {
        throw IllegalStateException("Nedostaje PJ ili ENU kod za dodjelu broja računa.")
    }

    // Matching ignores case, so "corrective" becomes CORRECTIVE. Every other value, including
    // unknown types, is sent as SALE.
    val normalizedType =
        when (invoiceType.uppercase(Locale.ROOT)) {
            "CORRECTIVE" -> "CORRECTIVE"
            else -> "SALE"
        }

    // A corrective invoice is always CORRECTIVE, whatever the payment method. Otherwise TRANSFER
    // maps to NONCASH and every other PaymentMethod maps to CASH, so a SALE paid by TRANSFER is
    // sent as NONCASH.
    val operationType =
        if (normalizedType == "CORRECTIVE") {
            "CORRECTIVE"
        } else if (paymentMethod == PaymentMethod.TRANSFER) {
                "NONCASH"
            } else {
                "CASH"
            }

    // Exceptions from this call are not caught here and reach the caller unchanged.
    val response =
        ApiClient.syncApi.nextInvoiceNumber(
            InvoiceNextNumberRequest(
                device_uuid = deviceId,
                company_id = licenseInfo.companyId,
                business_unit_code = businessUnitCode,
                tcr_code = tcrCode,
                invoice_type = normalizedType,
                payment_group = operationType,
            ),
        )

    val assignedSeqNo = response.number
    // An OK status with a null number still throws. When the server sends no message, a generic
    // message is used instead.
    if (response.status != "OK" || assignedSeqNo == null) {
        throw IllegalStateException(response.message ?: "Server nije dodijelio broj računa.")
    }
    return assignedSeqNo
}
