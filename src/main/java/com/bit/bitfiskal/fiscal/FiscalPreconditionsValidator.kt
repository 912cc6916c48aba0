/*
 * Checks, before an invoice or a cash movement is fiscalized, that setup is complete: an active
 * primary business unit, its ENU with a well-formed TCR code, a certificate with a local path, and
 * a logged-in operator who is active. The checks run in a fixed order and stop at the first
 * failure. That failure is logged and returned as Blocked, carrying both a user-facing message and
 * a log message. If every check passes, the result is Valid.
 */
package com.bit.bitfiskal.fiscal

import android.util.Log
import com.bit.bitfiskal.data.local.OperatorDao
import com.bit.bitfiskal.data.local.OperatorSessionStore
import com.bit.bitfiskal.data.local.ProvisionedBusinessUnitDao
import com.bit.bitfiskal.data.local.ProvisionedCertificateDao
import com.bit.bitfiskal.data.local.ProvisionedEnuDao

class FiscalPreconditionsValidator(
    private val businessUnitDao: ProvisionedBusinessUnitDao,
    private val enuDao: ProvisionedEnuDao,
    private val certificateDao: ProvisionedCertificateDao,
    private val operatorDao: OperatorDao,
    private val operatorSessionStore: OperatorSessionStore
) {

    /**
     * This and validateForCashMovement currently run identical checks, so any change to
     * validateCommon affects both.
     */
    suspend fun validateForInvoice(): FiscalPreconditionResult {
        return validateCommon()
    }

    suspend fun validateForCashMovement(): FiscalPreconditionResult {
        return validateCommon()
    }

    /**
     * The order of checks matters, because the ENU lookup uses the primary unit's code.
     */
    private suspend fun validateCommon(): FiscalPreconditionResult {
        val primaryBu = businessUnitDao.getPrimaryActiveBusinessUnit()
            ?: return blocked(
                userMessage = "Fiskalizacija je blokirana: nije podešena aktivna primarna poslovna jedinica.",
                logMessage = "BLOCKED: missing active primary business unit"
            )

        val enu = enuDao.getByBusinessUnitCode(primaryBu.unitCode)
        // A blank TCR code counts as a missing ENU, so the format error below only reports
        // non-blank codes.
        if (enu == null || enu.tcrCode.isBlank()) {
            return blocked(
                userMessage = "Fiskalizacija je blokirana: nije podešen ENU za primarnu poslovnu jedinicu.",
                logMessage = "BLOCKED: missing ENU for businessUnitCode=${primaryBu.unitCode}"
            )
        }

        // The pattern is case-sensitive: "ab123cd456" passes, but "AB123CD456" or "ab12cd456" is
        // blocked.
        val tcrRegex = Regex("^[a-z]{2}[0-9]{3}[a-z]{2}[0-9]{3}$")
        if (!tcrRegex.matches(enu.tcrCode)) {
            return blocked(
                userMessage = "Fiskalizacija je blokirana: ENU/TCR kod nije u ispravnom formatu.",
                logMessage = "BLOCKED: invalid TCR format tcrCode=${enu.tcrCode}"
            )
        }

        val cert = certificateDao.getCurrent()
        // Only a non-blank localPath is required here; whether that file exists is not checked.
        if (cert == null || cert.localPath.isNullOrBlank()) {
            return blocked(
                userMessage = "Fiskalizacija je blokirana: sertifikat nije dostupan na uređaju.",
                logMessage = "BLOCKED: missing certificate or localPath"
            )
        }

        val currentOperatorUsername = operatorSessionStore.getCurrentOperatorUsername()
        if (currentOperatorUsername.isNullOrBlank()) {
            return blocked(
                userMessage = "Fiskalizacija je blokirana: operater nije prijavljen.",
                logMessage = "BLOCKED: no current operator in session"
            )
        }

        // The operator record is used only for its null check, so an inactive or unknown username
        // blocks.
        operatorDao.getActiveOperatorByUsername(currentOperatorUsername)
            ?: return blocked(
                userMessage = "Fiskalizacija je blokirana: prijavljeni operater nije aktivan ili ne postoji.",
                logMessage = "BLOCKED: current operator not active username=$currentOperatorUsername"
            )

        return FiscalPreconditionResult.Valid
    }

    private fun blocked(userMessage: String, logMessage: String): FiscalPreconditionResult.Blocked {
        // The TCR code or the username in the log message is written to the error log.
        Log.e(TAG, logMessage)
        return FiscalPreconditionResult.Blocked(userMessage = userMessage, logMessage = logMessage)
    }

    private companion object {
        const val TAG = "FISCAL_VALIDATE"
    }
}
