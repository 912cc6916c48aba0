/*
 * Parses and checks customer form fields, returning a Serbian error message, or null when a field
 * is acceptable. Each parse function returns the value or null, and its validate function turns
 * null into a message.
 */
package com.bit.bitfiskal.util

object CustomerInputValidator {
    /**
     * Keeps only digit characters, so "101-234 56" becomes "10123456".
     */
    fun normalizePib(raw: String): String =
        buildString {
            for (c in raw) {
                if (c.isDigit()) append(c)
            }
        }

    fun validateName(name: String): String? =
        if (name.trim().isBlank()) "Unesite naziv kupca." else null

    fun validatePibOrJmbg(raw: String): String? {
        val digits = normalizePib(raw)
        // An empty identifier is accepted. Only a nonempty one must have 8 (PIB) or 13 (JMBG)
        // digits.
        if (digits.isBlank()) return null
        if (digits.length != 8 && digits.length != 13) {
            return "PIB mora imati 8 cifara, a JMBG 13 cifara."
        }
        return null
    }

    fun parseDiscountPercent(raw: String): Double? {
        val t = raw.trim().replace(',', '.')
        // A blank field means 0, and a comma is accepted as the decimal separator, so "12,5" gives
        // 12.5. Values outside 0 to 100 inclusive give null.
        val v = if (t.isBlank()) 0.0 else (t.toDoubleOrNull() ?: return null)
        return if (v in 0.0..100.0) v else null
    }

    fun validateDiscountPercent(raw: String): String? =
        if (parseDiscountPercent(raw) == null) "Rabat mora biti broj od 0 do 100." else null

    fun parsePaymentDueDays(raw: String): Int? {
        val t = raw.trim()
        val v = if (t.isBlank()) 0 else (t.toIntOrNull() ?: return null)
        // A blank field means 0 days, and 3650 is allowed. Non-integer text such as "7.5" gives
        // null.
        return if (v in 0..3650) v else null
    }

    fun validatePaymentDueDays(raw: String): String? =
        if (parsePaymentDueDays(raw) == null) {
            "Rok plaćanja mora biti broj dana od 0 do 3650."
        } else {
            null
        }

    /** Prva greška u formi kupca, ili null ako je forma ispravna. */
    fun validateCustomerForm(
        name: String,
        pib: String,
        discountPercent: String,
        paymentDueDays: String,
    ): String? =
        validateName(name)
            ?: validatePibOrJmbg(pib)
            ?: validateDiscountPercent(discountPercent)
            ?: validatePaymentDueDays(paymentDueDays)
}
