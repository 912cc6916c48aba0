package com.bit.bitfiskal.data.remote

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    /**
     * Retrofit requires the base URL to end with a slash for relative endpoint paths to resolve
     * under it. The system property bitfiskal.backend.url points it at another backend.
     */
    private val BASE_URL = System.getProperty("bitfiskal.backend.url", "https://fiscal-backend.example/")

    /**
     * Built once on first use and shared by all three API proxies.
     */
    private val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    val licenseApi: LicenseApi by lazy {
        retrofit.create(LicenseApi::class.java)
    }

    val syncApi: SyncApi by lazy {
        retrofit.create(SyncApi::class.java)
    }

    val remoteAdminApi: RemoteAdminApi by lazy {
        retrofit.create(RemoteAdminApi::class.java)
    }
}
