package com.bit.bitfiskal.util

object BarcodeParser {
    data class Parsed(
        val sku: String,
        val qty: Double
    )

    fun normalize(raw: String): String {
        return raw.trim().uppercase()
    }

    // Accepts "SKU", "SKU*QTY", "SKU x QTY" or "SKU-QTY"; a bare quantity such as "x2" is rejected.
    fun parse(input: String?): Parsed? {
        val text = input?.trim().orEmpty()
        if (text.isBlank()) return null
        if (text.startsWith("*") || text.startsWith("-")) return null
        // A leading x followed only by a number, e.g. "x2" or "X1,5", is a quantity with no SKU
        // and is rejected; "XL" falls through as a SKU.
        if ((text.startsWith("x") || text.startsWith("X")) && text.length > 1) {
            if (quantityOf(text.substring(1)) != null) return null
        }

        val idxStar = text.lastIndexOf('*')
        // Lowercase x wins over uppercase when both occur, so "AXB x2" splits at the lowercase x.
        val idxX = text.lastIndexOf('x').takeIf { it >= 0 } ?: text.lastIndexOf('X')
        val idxDash = text.lastIndexOf('-')

        // Separator priority is star, then x, then dash; a separator at position 0 or at the end
        // is ignored and the whole text becomes the SKU with quantity 1. An x or a dash that is
        // part of a SKU such as "MAXI" or "AB-CD" splits nothing, as no number follows it.
        val (left, right) = when {
            idxStar > 0 && idxStar < text.length - 1 -> text.substring(0, idxStar) to text.substring(idxStar + 1)
            idxX > 0 && idxX < text.length - 1 && quantityOf(text.substring(idxX + 1)) != null -> text.substring(0, idxX) to text.substring(idxX + 1)
            idxDash > 0 && idxDash < text.length - 1 && quantityOf(text.substring(idxDash + 1)) != null -> text.substring(0, idxDash) to text.substring(idxDash + 1)
            else -> text to ""
        }

        val sku = normalize(left)
        if (sku.isBlank()) return null
        val qty = if (right.isBlank()) {
            1.0
        } else {
            // An unparsable quantity rejects the whole input instead of defaulting to 1.
            quantityOf(right) ?: return null
        }
        // Zero and negative quantities are rejected, including a parsed "0".
        if (qty <= 0) return null
        return Parsed(sku, qty)
    }

    // A comma decimal is accepted: "1,5" gives 1.5; anything that is not a number gives null.
    private fun quantityOf(part: String): Double? = part.trim().replace(',', '.').toDoubleOrNull()
}
