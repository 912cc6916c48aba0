/*
 * Turns a fiscalization failure, given as raw message text and an optional error code, into a
 * fixed user-facing sentence, and separately into a compact technical string. toUserMessage checks
 * a chain of conditions in a fixed order and returns the first match, so earlier rules win when a
 * message fits several. isOfflineLike supplies the first check.
 */
package com.bit.bitfiskal.util

object FiscalUiMessageMapper {

    fun toUserMessage(
        rawMessage: String?,
        errorCode: String? = null,
        isOffline: Boolean = false
    ): String {
        // Code and message are normalized so the checks ignore case and surrounding spaces; for
        // example, " chk-amt " becomes "CHK-AMT".
        val code = errorCode.orEmpty().trim().uppercase()
        val raw = rawMessage.orEmpty().trim()
        val message = raw.lowercase()

        // The offline check runs first, so the isOffline flag or a timeout text overrides any
        // error code, even 58.
        if (isOffline || isOfflineLike(rawMessage)) {
            return "Račun je sačuvan i čeka fiskalizaciju. Kada se internet vrati, aplikacija će pokušati automatski."
        }

        // This rule comes before the amount rule, so a message saying "initial cash deposit
        // amount" gets the deposit text.
        if (code == "58" || message.contains("initial cash deposit")) {
            return "Prije prvog gotovinskog računa potrebno je evidentirati početni depozit. Otvorite meni Depozit, unesite početni iznos gotovine i zatim ponovo fiskalizujte račun."
        }

        if (code == "56") {
            return "Početni depozit nije moguće poslati nakon prvog fiskalizovanog računa."
        }

        // This gives the same text as code 56 when no code is supplied, and both phrases must be
        // present.
        if (message.contains("početni depozit") && message.contains("nakon prvog")) {
            return "Početni depozit nije moguće poslati nakon prvog fiskalizovanog računa."
        }

        // "vat" counts only where no letter comes before it, so "private" does not match; short
        // substrings like "enu" still match inside unrelated words.
        if (code.contains("CHK-AMT") || message.contains("pdv") || Regex("(?<![a-z])vat").containsMatchIn(message) || message.contains("amount")) {
            return "Račun nije fiskalizovan zbog greške u obračunu iznosa. Provjerite stavke, popuste i PDV."
        }

        // The checks are plain substring tests, so a message that mentions both a password and a
        // license gets only the certificate text.
        if (message.contains("certificate") || message.contains("sertifikat") || message.contains("pkcs") || message.contains("password")) {
            return "Račun nije fiskalizovan. Provjerite fiskalni sertifikat i lozinku sertifikata."
        }

        if (message.contains("license") || message.contains("licenca")) {
            return "Račun nije fiskalizovan jer licenca nije aktivna. Provjerite licencu u podešavanjima."
        }

        if (message.contains("operator") || message.contains("operater")) {
            return "Račun nije fiskalizovan. Provjerite prijavljenog operatera."
        }

        if (message.contains("business unit") || message.contains("poslovn") || message.contains("tcr") || message.contains("enu")) {
            return "Račun nije fiskalizovan. Provjerite poslovnu jedinicu i ENU/TCR podešavanja."
        }

        if (message.contains("sep") || message.contains("fault") || message.contains("soap")) {
            return "Račun nije fiskalizovan. SEP je vratio grešku. Pokušajte ponovo ili kontaktirajte podršku."
        }

        // The fallback differs only by whether raw text was present; null, empty and blank all
        // count as absent.
        return if (raw.isBlank()) {
            "Račun nije fiskalizovan. Pokušajte ponovo."
        } else {
            "Račun nije fiskalizovan. Pokušajte ponovo ili kontaktirajte podršku."
        }
    }

    fun technicalMessage(
        rawMessage: String?,
        errorCode: String?
    ): String {
        // Blank parts are left out. Code "58" with "Error" gives "code=58 | Error", and two blank
        // inputs give an empty string.
        return listOfNotNull(
            errorCode?.takeIf { it.isNotBlank() }?.let { "code=$it" },
            rawMessage?.takeIf { it.isNotBlank() }
        ).joinToString(" | ")
    }

    private fun isOfflineLike(message: String?): Boolean {
        // A null message counts as empty and returns false, and matching is a lowercase substring
        // search.
        val m = message.orEmpty().lowercase()

        return m.contains("offline") ||
                m.contains("timeout") ||
                m.contains("nema odgovora") ||
                m.contains("network") ||
                m.contains("komunikaciji") ||
                m.contains("internet") ||
                m.contains("socket") ||
                m.contains("failed to connect") ||
                m.contains("unable to resolve host")
    }
}
