/*
 * Holds a status string with an optional message and updated count.
 */
package com.bit.bitfiskal.data.remote

data class SimpleStatusResponse(
    val status: String,
    val message: String? = null,
    val updated: Int? = null
)
