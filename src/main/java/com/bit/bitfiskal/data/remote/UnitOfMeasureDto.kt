/*
 * Describes one unit of measure by code and name, with an ordering index, an integer active flag
 * defaulting to 1, and an optional id.
 */
package com.bit.bitfiskal.data.remote

data class UnitOfMeasureDto(
    val id: Long? = null,
    val code: String,
    val name: String,
    val order_index: Int = 0,
    val is_active: Int = 1,
    val updated_at_epoch_millis: Long = 0L
)
