/*
 * How many queue entries a run processed, and whether more are already due.
 */
package com.bit.bitfiskal.sync

data class FiscalQueueProcessResult(
    val processedCount: Int,
    val hasMoreDue: Boolean
)
