/*
 * Derives an invoice line's amounts from quantity, unit price, discount percent and VAT rate,
 * recomputed on every read. The price is VAT-inclusive: the discounted total divided by 1 plus the
 * rate gives the base, and VAT is the remainder. Each exact value is rounded to 4 decimals from
 * earlier rounded values, and the 2-decimal getters round those again.
 */
package com.bit.bitfiskal.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class InvoiceItem(
    val itemId: Long? = null,
    val name: String,
    val code: String? = null,
    val quantity: Double,
    val unit: String? = null,
    val unitPrice: Double,
    val vatRate: Double,
    val itemType: String? = null,
    val discountPercent: Double = 0.0
) {
    /** Bruto prije rabata, na 4 decimale. */
    val grossBeforeDiscountExact: Double
        get() = round4(quantity * unitPrice)

    /** Rabat po stavci, na 4 decimale. */
    val discountAmountExact: Double
        get() = round4(grossBeforeDiscountExact * (discountPercent / 100.0))

    /** Total (s PDV-om), na 4 decimale. */
    val totalExact: Double
        get() = round4(grossBeforeDiscountExact - discountAmountExact)

    /** Osnovica (bez PDV-a), na 4 decimale. */
    val baseAmountExact: Double
        get() = if (vatRate == 0.0) totalExact else round4(totalExact / (1.0 + vatRate / 100.0))

    /** PDV, na 4 decimale. */
    val vatAmountExact: Double
        get() = round4(totalExact - baseAmountExact)

    /** Isti iznosi zaokruženi na 2 decimale. */
    val grossBeforeDiscount: Double get() = round2(grossBeforeDiscountExact)
    val discountAmount: Double get() = round2(discountAmountExact)
    val total: Double get() = round2(totalExact)
    /**
     * Example: a total of 125.0 at vatRate 25 gives base 125 / 1.25 = 100.0 and VAT 25.0.
     */
    val baseAmount: Double get() = round2(baseAmountExact)
    val vatAmount: Double get() = round2(vatAmountExact)

    companion object {
        private fun round4(value: Double): Double = Math.rint(value * 10_000.0) / 10_000.0
        // Math.rint breaks ties to even, so 0.125 scaled to 12.5 rounds to 12, giving 0.12.
        internal fun round2(value: Double): Double = Math.rint(value * 100.0) / 100.0
    }
}
