/*
 * Outcome of a company profile sync: success, or an error code with an optional message.
 */
package com.bit.bitfiskal.sync

sealed class CompanyProfileSyncResult {
    object Success : CompanyProfileSyncResult()
    data class Error(val code: String, val message: String?) : CompanyProfileSyncResult()
}
