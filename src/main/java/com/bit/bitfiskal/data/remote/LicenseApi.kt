/*
 * Retrofit interface with two suspend POST calls, each sending one request body.
 */
package com.bit.bitfiskal.data.remote

import retrofit2.http.Body
import retrofit2.http.POST

interface LicenseApi {
    /**
     * A path without a leading slash is resolved against the Retrofit base URL.
     */
    @POST("api/license_activate.php")
    suspend fun activateLicense(
        @Body body: LicenseActivateRequest
    ): LicenseActivateResponse

    @POST("api/device_provision.php")
    suspend fun provisionDevice(
        @Body body: DeviceProvisionRequest
    ): DeviceProvisionResponse
}
