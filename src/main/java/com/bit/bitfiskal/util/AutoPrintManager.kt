/*
 * Prints a fiscal receipt for one invoice, on the IO dispatcher, using either the Imin printer or
 * a configured Bluetooth printer. It first checks the provisioning store for the auto-print switch
 * and for a printer. It then loads the company profile, the primary active business unit and that
 * unit's ENU record, and formats the operator and addresses. It renders the receipt text with the
 * 80 or 58 generator, chosen by paper width, and takes the QR payload from InvoiceLayoutMapper.
 * The outcome is returned as a Result rather than thrown: a disabled switch counts as success,
 * while a missing printer, a failed print or any exception becomes a logged failure.
 */
package com.bit.bitfiskal.util

import android.content.Context
import com.bit.bitfiskal.App
import com.bit.bitfiskal.data.local.InvoiceEntity
import com.bit.bitfiskal.ui.invoice.preview.InvoiceLayoutMapper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds no state; every dependency is reached through the App behind the given context, so if the
 * application context is not App the cast throws and the call returns a failure.
 */
object AutoPrintManager {
    suspend fun printFiscalInvoice(context: Context, invoice: InvoiceEntity): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            val app = context.applicationContext as App
            val store = app.provisioningStore

            // Skipping because auto-print is off is reported as success, so callers see it as a
            // normal outcome.
            if (!store.isAutoPrintEnabled()) {
                AppLogger.print("SKIP_DISABLED", "invoiceId=${invoice.id}")
                return@withContext Result.success(Unit)
            }

            // A Bluetooth MAC is required only when isIminDevice returns false; on an Imin device
            // a blank MAC is allowed and shows up only in the START log.
            val useIminPrinter = IminPrinterManager.isIminDevice()
            val printerMac = store.getBluetoothPrinterMac().orEmpty()
            if (!useIminPrinter && printerMac.isBlank()) {
                AppLogger.print("SKIP_MISSING_PRINTER", "invoiceId=${invoice.id}")
                return@withContext Result.failure(IllegalStateException("Bluetooth štampač nije podešen."))
            }

            val companyProfile = app.companyProfileRepository.get()
            val businessUnit = app.db.provisionedBusinessUnitDao().getPrimaryActiveBusinessUnit()
            // Without a primary active unit, tcr stays null and every unit and ENU field on the
            // receipt falls back to "-".
            val tcr = businessUnit?.unitCode?.let { code ->
                app.db.provisionedEnuDao().getByBusinessUnitCode(code)
            }

            // Prefer the operator's full name from the local table, falling back to the name stored on the invoice
            val rawOperatorName = invoice.operatorName?.takeIf { it.isNotBlank() }
            // Example: operatorName "marko" found with fullName "Marko M." prints "Marko M.
            // (marko)". A found record with a blank full name prints only its username. If the
            // operator is not found and operatorCode is 7, it prints "marko (7)". A null or blank
            // operatorName prints no operator.
            val formattedOperator = if (rawOperatorName != null) {
                val operatorEntity =
                    app.db.operatorDao().getOperatorByUsername(rawOperatorName)
                if (operatorEntity != null) {
                    if (operatorEntity.fullName.isNotBlank()) {
                        "${operatorEntity.fullName} (${operatorEntity.username})"
                    } else {
                        operatorEntity.username
                    }
                } else {
                    if (invoice.operatorCode != null) "$rawOperatorName (${invoice.operatorCode})" else rawOperatorName
                }
            } else {
                null
            }

            // Blank parts are dropped before joining, so an address with a blank municipality
            // prints the address alone, and both blank prints "-".
            val companyAddress = listOfNotNull(
                companyProfile?.address?.takeIf { it.isNotBlank() },
                companyProfile?.municipality?.takeIf { it.isNotBlank() }
            ).joinToString(", ").ifBlank { "-" }

            val unitAddress = listOfNotNull(
                businessUnit?.address?.takeIf { it.isNotBlank() },
                businessUnit?.city?.takeIf { it.isNotBlank() }
            ).joinToString(", ").ifBlank { "-" }

            val paperWidth = store.getReceiptPaperWidth()
            // Only the exact value "80" selects the 80 mm generator; any other value, including
            // null, uses the 58 mm one.
            val invoiceText = if (paperWidth == "80") {
                Thermal80InvoiceGenerator.generate(
                    invoice = invoice,
                    sellerName = companyProfile?.name ?: "Firma",
                    sellerAddress = companyAddress,
                    sellerPib = companyProfile?.pib ?: "-",
                    sellerPdv = companyProfile?.pdvNumber,
                    pjName = businessUnit?.unitName ?: "-",
                    pjAddress = unitAddress,
                    enuCode = tcr?.tcrCode ?: "-",
                    businessUnitCode = businessUnit?.unitCode ?: "-",
                    operatorDisplay = formattedOperator,
                    footerText = store.getInvoiceFooterText()
                )
            } else {
                Thermal58InvoiceGenerator.generate(
                    invoice = invoice,
                    sellerName = companyProfile?.name ?: "Firma",
                    sellerAddress = companyAddress,
                    sellerPib = companyProfile?.pib ?: "-",
                    sellerPdv = companyProfile?.pdvNumber,
                    pjName = businessUnit?.unitName ?: "-",
                    pjAddress = unitAddress,
                    enuCode = tcr?.tcrCode ?: "-",
                    businessUnitCode = businessUnit?.unitCode ?: "-",
                    operatorDisplay = formattedOperator,
                    footerText = store.getInvoiceFooterText()
                )
            }
            // The QR payload is built separately from the receipt text; a null payload is logged
            // as length 0 and sent to the printer as an empty string.
            val qrContent = InvoiceLayoutMapper.from(
                invoice = invoice,
                companyProfile = companyProfile,
                businessUnit = businessUnit,
                enu = tcr,
                provisioningStore = store
            ).qrPayload

            AppLogger.print(
                "START",
                "invoiceId=${invoice.id} number=${invoice.number} paper=$paperWidth printer=$printerMac"
            )
            AppLogger.print(
                "PAYLOAD",
                "invoiceId=${invoice.id} textLength=${invoiceText.length} qrLength=${qrContent?.length ?: 0}"
            )

            // Both printer managers return a Result, and only its success flag and exception are
            // read here.
            val printResult = if (useIminPrinter) {
                IminPrinterManager.printTextWithQr(context, invoiceText, qrContent.orEmpty())
            } else {
                BluetoothPrinterManager.printTextWithQr(
                    context,
                    printerMac,
                    invoiceText,
                    qrContent.orEmpty()
                )
            }

            if (printResult.isSuccess) {
                AppLogger.print("SUCCESS", "invoiceId=${invoice.id} number=${invoice.number}")
                return@withContext Result.success(Unit)
            }
            val error = printResult.exceptionOrNull()
            AppLogger.error(
                "PRINT_FAIL",
                "invoiceId=${invoice.id} number=${invoice.number} msg=${error?.message ?: "Nepoznata greška"}",
                error
            )
            // A failed print Result that carries no exception still yields a failure, with a
            // generic IllegalStateException.
            Result.failure(error ?: IllegalStateException("Greška pri auto štampi."))
        } catch (e: Exception) {
            // An exception from the store, the database, the generators or the printers is logged
            // and returned as a failure instead of being rethrown, so callers must check the
            // Result.
            AppLogger.error(
                "PRINT_EXCEPTION",
                "invoiceId=${invoice.id} number=${invoice.number} msg=${e.message ?: "Nepoznata greška"}",
                e
            )
            Result.failure(e)
        }
    }
}
