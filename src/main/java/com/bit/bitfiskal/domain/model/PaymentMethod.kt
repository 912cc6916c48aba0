/*
 * Enumerates four payment methods: cash, card, transfer and advance.
 */
package com.bit.bitfiskal.domain.model

enum class PaymentMethod { CASH, CARD, TRANSFER, ADVANCE }
