/*
 * Three restore outcomes: Success, an Error with a code and an optional message, or Empty.
 */
package com.bit.bitfiskal.sync

sealed class RestoreResult {
    object Success : RestoreResult()
    data class Error(val code: String, val message: String?) : RestoreResult()
    object Empty : RestoreResult()
}
