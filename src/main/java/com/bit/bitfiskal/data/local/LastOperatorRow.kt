/*
 * Row type carrying one nullable operator name column.
 */
package com.bit.bitfiskal.data.local

data class LastOperatorRow(
    val operatorName: String?
)
