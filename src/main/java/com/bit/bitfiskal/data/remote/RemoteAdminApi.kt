package com.bit.bitfiskal.data.remote

import retrofit2.http.Body
import retrofit2.http.POST

/**
 * RemoteAdminApi
 * --------------
 * Retrofit API interface koji definiše pozive od Android app-a
 * ka admin serveru.
 *
 * Rute su relativne putanje u odnosu na `baseUrl`.
 */
interface RemoteAdminApi {

    /**
     * Uređaj traži listu komandi koje treba da izvrši.
     */
    @POST("api/remote_commands_pull.php")
    suspend fun pullCommands(
        @Body body: RemoteCommandsPullRequest
    ): RemoteCommandsPullResponse

    /**
     * Heartbeat koji javlja serveru da je uređaj aktivan.
     */
    @POST("api/device_heartbeat.php")
    suspend fun sendHeartbeat(
        @Body body: DeviceHeartbeatRequest
    ): DeviceHeartbeatResponse

    /**
     * Javlja serveru da je uređaj krenuo da izvršava komandu.
     */
    @POST("api/remote_command_start.php")
    suspend fun startCommand(
        @Body body: RemoteCommandStartRequest
    ): SimpleStatusResponse

    /**
     * Javlja serveru rezultat izvršene komande.
     */
    @POST("api/remote_command_finish.php")
    suspend fun finishCommand(
        @Body body: RemoteCommandFinishRequest
    ): SimpleStatusResponse

    /**
     * Osvježava licencu uređaja.
     */
    @POST("api/license_refresh.php")
    suspend fun refreshLicense(
        @Body body: LicenseRefreshRequest
    ): LicenseRefreshResponse
}
