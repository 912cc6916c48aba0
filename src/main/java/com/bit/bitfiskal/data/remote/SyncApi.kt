/*
 * Declares suspending Retrofit POST calls to PHP endpoints that push and pull sync data, catalog,
 * company profile and the next invoice number. Only syncPushRaw returns the raw Response, so its
 * caller must check the HTTP status itself.
 */
package com.bit.bitfiskal.data.remote

import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

// ===========================
//        Retrofit API
// ===========================

interface SyncApi {

    /**
     * With Response<ResponseBody>, non-2xx replies arrive as values rather than exceptions.
     */
    @POST("api/sync_push.php")
    suspend fun syncPushRaw(@Body body: SyncPushRequest): Response<ResponseBody>

    /**
     * Calls with typed returns throw HttpException on non-2xx status, as Retrofit does.
     */
    @POST("api/sync_full.php")
    suspend fun syncFull(@Body body: SyncFullRequest): SyncFullResponse

    @POST("api/sync_catalog_push.php")
    suspend fun syncCatalogPush(
        @Body request: CatalogPushRequest
    ): CatalogPushResponse

    /**
     * Catalog pull reuses MasterSyncResponse, the same type syncMaster returns.
     */
    @POST("api/sync_catalog_pull.php")
    suspend fun syncCatalogPull(
        @Body request: CatalogSyncRequest
    ): MasterSyncResponse

    @POST("api/company_profile_pull.php")
    suspend fun companyProfilePull(
        @Body body: CompanyProfilePullRequest
    ): CompanyProfilePullResponse

    @POST("api/company_profile_push.php")
    suspend fun companyProfilePush(
        @Body body: CompanyProfilePushRequest
    ): CompanyProfilePushResponse

    @POST("api/invoice_next_number.php")
    suspend fun nextInvoiceNumber(
        @Body body: InvoiceNextNumberRequest
    ): InvoiceNextNumberResponse

    @POST("api/sync_master.php")
    suspend fun syncMaster(
        @Body request: MasterSyncRequest
    ): MasterSyncResponse
}
