/*
 * Registers a cash movement with SEP. A negative amount is sent as a WITHDRAW of its absolute
 * value; any other amount is sent as an INITIAL deposit. The service builds the XML, signs it,
 * posts it with the cash-deposit SOAP action and parses the reply. The parsed error and fault
 * codes then choose the FiscalResult, and exceptions are mapped to results instead of propagating.
 */
package com.bit.bitfiskal.data.remote

import android.util.Log

import java.io.IOException
import java.net.SocketTimeoutException

/**
 * Send initial or withdrawal cash deposit operation
 */
internal class SendInitialCashDepositOperation(
    private val cashAmount: Double,
    private val service: SepFiscalService
) {
    operator fun invoke(): FiscalResult {
        return try {
            // Zero is not negative, so 0.0 goes out as INITIAL; for example, -50.0 becomes
            // WITHDRAW with an amount of 50.0.
            val type = if (cashAmount < 0) "WITHDRAW" else "INITIAL"
            val absoluteAmount = kotlin.math.abs(cashAmount)
            val xml = service.buildCashDepositXml(service.config, absoluteAmount, type)
            val signed = service.signXml(xml)
            val resp = service.postToSepAllowFaults(signed.xml, SepFiscalService.SOAP_ACTION_REGISTER_CASH_DEPOSIT)
            val parsed = service.parseSepResponse(resp)

            // Error code "56" is checked before the fault code, so its fixed message wins even
            // when a fault string is also present.
            if (parsed.errorCode == "56") {
                FiscalResult(
                    success = false,
                    ikof = null,
                    jikr = null,
                    message = "Početni depozit se može poslati samo prije prvog fiskalizovanog računa.",
                    isOffline = false,
                    errorCode = parsed.errorCode
                )
            } else if (parsed.faultCode != null) {
                FiscalResult(
                    success = false,
                    ikof = null,
                    jikr = null,
                    message = parsed.faultString ?: "Greška pri slanju gotovinskog pokreta na SEP.",
                    isOffline = false,
                    errorCode = parsed.errorCode
                )
            } else {
                // A success result carries the IKOF from signing but never a JIKR.
                FiscalResult(
                    success = true,
                    ikof = signed.ikof,
                    jikr = null,
                    message = if (type == "WITHDRAW") {
                        "Podizanje gotovine (WITHDRAW) je registrovano."
                    } else {
                        "Početni gotovinski depozit (INITIAL) je registrovan."
                    },
                    isOffline = false
                )
            }
        } catch (e: SocketTimeoutException) {
            // SocketTimeoutException is caught before IOException because it is a subclass of it.
            // Both set isOffline = true, while any other exception gives an online failure
            // carrying its own message.
            Log.e("FISCAL", "Timeout pri slanju gotovinskog pokreta", e)
            FiscalResult(false, ikof = null, jikr = null, message = "Nema odgovora od SEP-a (timeout) pri slanju gotovinskog pokreta.", isOffline = true)
        } catch (e: IOException) {
            Log.e("FISCAL", "Network greška pri slanju gotovinskog pokreta", e)
            FiscalResult(false, ikof = null, jikr = null, message = "Greška pri komunikaciji sa SEP-om pri slanju gotovinskog pokreta.", isOffline = true)
        } catch (e: Exception) {
            Log.e("FISCAL", "Greška pri slanju gotovinskog pokreta", e)
            FiscalResult(false, ikof = null, jikr = null, message = e.message ?: "Nepoznata greška pri slanju gotovinskog pokreta.", isOffline = false)
        }
    }
}
