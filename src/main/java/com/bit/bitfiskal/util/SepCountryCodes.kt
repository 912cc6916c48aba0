package com.bit.bitfiskal.util

import java.util.Locale

/**
 * Country codes as the tax service takes them: ISO 3166 alpha-3, e.g. MNE.
 */
object SepCountryCodes {
    private val alpha3: Set<String> = Locale.getISOCountries(Locale.IsoCountryCode.PART1_ALPHA3)

    fun normalize(code: String): String = code.trim().uppercase(Locale.ROOT)

    /**
     * Does not normalize: " mne" passes only after normalize turns it into "MNE".
     */
    fun isValid(code: String): Boolean = code in alpha3
}
