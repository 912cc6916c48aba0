package com.bit.bitfiskal.fiscal

/**
 * Outcome of FiscalPreconditionsValidator: Valid, or Blocked with a text for the user and one for
 * the log.
 */
sealed class FiscalPreconditionResult {
    /**
     * Valid carries no data. Callers only test whether the result is Blocked.
     */
    object Valid : FiscalPreconditionResult()

    data class Blocked(
        val userMessage: String,
        val logMessage: String
    ) : FiscalPreconditionResult()
}
