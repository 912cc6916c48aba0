/*
 * Computes retry delays that double from 10 seconds per attempt, so 3 attempts give 80 s, and that
 * stay capped at 30 minutes from 8 attempts on.
 */
package com.bit.bitfiskal.sync

object FiscalQueueBackoff {
    const val BASE_BACKOFF_MS = 10_000L
    const val MAX_BACKOFF_MS = 30 * 60_000L

    fun computeDelay(attempts: Int): Long {
        val n = attempts.coerceAtLeast(0)
        val pow = 1L shl minOf(n, 10)
        return minOf(MAX_BACKOFF_MS, BASE_BACKOFF_MS * pow)
    }

    fun computeNextAttempt(now: Long, attempts: Int): Long = now + computeDelay(attempts)
}
