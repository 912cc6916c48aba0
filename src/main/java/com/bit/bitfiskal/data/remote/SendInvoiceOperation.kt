/*
 * Fiscalizes one invoice with SEP. It builds unsigned XML from the invoice, config and company
 * profile, signs it, posts it with the invoice SOAP action and parses the reply. The parsed fault
 * code and JIKR decide the outcome. Every result reached after parsing carries the IKOF from
 * signing and the issue time from building. Caught exceptions end the call as results that carry
 * neither.
 */
package com.bit.bitfiskal.data.remote

import android.util.Log

import com.bit.bitfiskal.data.local.InvoiceEntity

import java.io.IOException
import java.net.SocketTimeoutException

/**
 * Standard invoice transmission workflow
 * Handles: build → sign → post → parse
 */
internal class SendInvoiceOperation(
    private val invoice: InvoiceEntity,
    private val service: SepFiscalService
) {
    /**
     * Never throws: each outcome maps to a FiscalResult. Only network failures set isOffline = true,
     * which the message marks as OFFLINE/PENDING.
     */
    suspend operator fun invoke(): FiscalResult {
        return try {
            // Logs the identifiers from config and the resolved issuer VAT before anything is
            // built, so each attempt can be traced to the setup it used.
            Log.d(
                "FISCAL",
                "SEND invoice=${invoice.number} pib=${service.config.taxId} bu=${service.config.businessUnitCode} tcr=${service.config.enuCode} op=${service.config.operatorCode} issuerInVat=${service.safeIssuerVat()}"
            )
            Log.d("FISCAL", "issuerInVatResolved=${service.safeIssuerVat()}")
            Log.d("FISCAL", "itemsJson=${invoice.itemsJson}")
            Log.d("FISCAL", "paymentMethod=${invoice.paymentMethod}")

            // 1) Build unsigned XML
            val companyProfile = service.companyProfileProvider()
            // The build result holds both the XML and the issueDateTime that is later copied into
            // each result returned after parsing.
            val invoiceXmlResult = service.buildInvoiceXml(invoice, service.config, companyProfile)

            // 2) Sign XML (XMLDSig)
            val signed = service.signXml(invoiceXmlResult.xml)
            // Writes the whole signed XML to the debug log.
            Log.d("SEP_XML", signed.xml)

            // 3) POST to SEP
            val resp = service.postToSep(signed.xml, SepFiscalService.SOAP_ACTION_REGISTER_INVOICE)

            // 4) Parse response
            val parsed = service.parseSepResponse(resp)

            // A fault is checked before the JIKR, so a fault response still fails even if it
            // contains a JIKR, and the IKOF from signing is returned with it.
            if (parsed.faultCode != null) {
                Log.e("FISCAL", "SEP_FAULT invoice=${invoice.number} code=${parsed.errorCode} fault=${parsed.faultString}")
                return FiscalResult(
                    success = false,
                    ikof = signed.ikof,
                    jikr = null,
                    message = parsed.faultString ?: "SEP je vratio grešku.",
                    isOffline = false,
                    errorCode = parsed.errorCode,
                    issueDateTime = invoiceXmlResult.issueDateTime
                )
            }

            val jikrValue = parsed.jikr
            // A null or blank JIKR is treated as missing and falls through to the NO_JIKR failure.
            if (!jikrValue.isNullOrBlank()) {
                Log.d("FISCAL", "SUCCESS invoice=${invoice.number} jikr=${parsed.jikr} ikof=${signed.ikof}")
                return FiscalResult(
                    success = true,
                    ikof = signed.ikof,
                    jikr = parsed.jikr,
                    message = "Račun ${invoice.number} je fiskalizovan (SEP, XMLDSig).",
                    isOffline = false,
                    errorCode = null,
                    issueDateTime = invoiceXmlResult.issueDateTime
                )
            }

            // Fallback: response without JIKR
            Log.e("FISCAL", "NO_JIKR invoice=${invoice.number} response without JIKR")
            // Reported as an online failure with no errorCode, which sets it apart from the fault
            // branch above.
            FiscalResult(
                success = false,
                ikof = signed.ikof,
                jikr = null,
                message = "SEP nije vratio JIKR.",
                isOffline = false,
                issueDateTime = invoiceXmlResult.issueDateTime
            )

        } catch (e: SocketTimeoutException) {
            // Timeout and network results drop the IKOF and issue time, even when signing had
            // already succeeded before the post failed.
            Log.e("FISCAL", "TIMEOUT invoice=${invoice.number}", e)
            FiscalResult(
                success = false,
                ikof = null,
                jikr = null,
                message = "Nema odgovora od SEP-a (timeout) – račun je OFFLINE/PENDING.",
                isOffline = true
            )
        } catch (e: IOException) {
            Log.e("FISCAL", "NETWORK invoice=${invoice.number}", e)
            FiscalResult(
                success = false,
                ikof = null,
                jikr = null,
                message = "Greška pri komunikaciji sa SEP-om – račun je OFFLINE/PENDING.",
                isOffline = true
            )
        } catch (e: Exception) {
            // Any other exception, including one thrown while building or signing, becomes an
            // online failure with the exception message appended.
            Log.e("FISCAL", "ERROR invoice=${invoice.number} msg=${e.message}", e)
            FiscalResult(
                success = false,
                ikof = null,
                jikr = null,
                message = "Greška pri fiskalizaciji na SEP: ${e.message ?: "nepoznata greška"}",
                isOffline = false
            )
        }
    }
}
