/*
 * Fakes fiscalization: after a 1.5-second delay, roughly four in five calls succeed with invented
 * IKOF and JIKR codes and a timestamp, and the rest fail with null codes.
 */
package com.bit.bitfiskal.data.remote

import com.bit.bitfiskal.data.local.InvoiceEntity
import java.time.OffsetDateTime
import java.time.ZoneId
import kotlin.random.Random
import kotlinx.coroutines.delay

class DemoFiscalService : FiscalService {
    override suspend fun sendInvoice(invoice: InvoiceEntity): FiscalResult {
        // Simuliramo mrežni poziv
        delay(1500)

        // Recimo da fiskalizacija uspijeva u 80% slučajeva
        val success = Random.nextFloat() < 0.8f

        return if (success) {
            val ikof = "IKOF-${invoice.number}-${System.currentTimeMillis()}"
            // The upper bound of nextInt is exclusive, so the suffix is a six-digit number from
            // 100000 to 999999.
            val jikr = "JIKR-${invoice.number}-${Random.nextInt(100000, 999999)}"
            val message = "Račun ${invoice.number} je uspješno fiskalizovan. (DEMO)"
            // The issue time uses the system time zone with nanoseconds zeroed, so its string
            // stops at seconds.
            FiscalResult(
                success = true,
                ikof = ikof,
                jikr = jikr,
                message = message,
                issueDateTime = OffsetDateTime.now(ZoneId.systemDefault()).withNano(0).toString()
            )
        } else {
            FiscalResult(
                success = false,
                ikof = null,
                jikr = null,
                message = "Fiskalizacija nije uspjela (demo greška).",
                issueDateTime = null
            )
        }
    }
}
