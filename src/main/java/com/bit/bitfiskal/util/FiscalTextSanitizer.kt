package com.bit.bitfiskal.util

object FiscalTextSanitizer {

    private val ALLOWED_SYMBOLS = setOf(
        '-',
        '.',
        ',',
        '/',
        '+',
        '(',
        ')',
        '&',
        '%',
        ':',
        ';',
        '_'
    )

    /**
     * Removes characters that are not allowed in fiscal text fields.
     *
     * Allowed:
     * - letters from any language
     * - digits
     * - whitespace
     * - basic punctuation: - . , / + ( ) & % : ; _
     *
     * Not allowed:
     * - emojis
     * - special symbols
     * - most unicode symbols
     */
    fun sanitize(input: String): String {
        val sb = StringBuilder()

        // Characters are dropped, not replaced, so a rejected name can shrink or become empty.
        input.forEach { ch ->
            when {
                // isLetterOrDigit accepts letters and digits of any script, so Cyrillic and
                // accented names pass.
                ch.isLetterOrDigit() -> sb.append(ch)

                ch.isWhitespace() -> sb.append(ch)

                ALLOWED_SYMBOLS.contains(ch) -> sb.append(ch)

                else -> {
                    // ignore unsupported character
                }
            }
        }

        return sb.toString()
    }

    fun isValid(input: String): Boolean {
        // Valid exactly when sanitizing changes nothing.
        return input == sanitize(input)
    }

    fun userMessage(): String {
        return "Naziv sadrži nedozvoljene znakove. Dozvoljena su slova, brojevi, razmak i osnovni znakovi: - . , / + ( ) & % : ; _"
    }
}
