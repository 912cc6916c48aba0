/*
 * Runs as a periodic background job that, once a licence is present, reports device and
 * fiscal-queue health to the remote admin API and then runs any commands the server has queued for
 * this device. ensurePeriodic schedules it, and doWork does one pass per run: it sends a heartbeat
 * with diagnostics, queue counts and sync timestamps, then pulls the pending commands. Each
 * command is reported as started, executed locally by RemoteCommandProcessor, and reported as
 * finished with its result. None of the API calls is wrapped in a try/catch, so an exception from
 * any of them ends the run and skips the remaining steps and commands.
 */
package com.bit.bitfiskal.remote

import android.content.Context
import android.os.Build
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.bit.bitfiskal.App
import com.bit.bitfiskal.data.device.DeviceIdProvider
import com.bit.bitfiskal.data.remote.ApiClient
import com.bit.bitfiskal.data.remote.DeviceHeartbeatRequest
import com.bit.bitfiskal.data.remote.RemoteCommandFinishRequest
import com.bit.bitfiskal.data.remote.RemoteCommandStartRequest
import com.bit.bitfiskal.data.remote.RemoteCommandsPullRequest
import com.bit.bitfiskal.license.LicenseManager
import com.bit.bitfiskal.util.AppLogger
import java.util.concurrent.TimeUnit

class RemoteCommandWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    companion object {
        /**
         * The unique work name. Together with KEEP below, it ensures that only one periodic
         * schedule for this worker exists.
         */
        const val UNIQUE_PERIODIC = "remote_admin_periodic"

        /**
         * Safe to call repeatedly. With KEEP, an already enqueued request under this name stays in
         * place and the newly built one is discarded. The 15-minute interval is the smallest
         * period WorkManager allows, and the run also waits for a connected network.
         */
        fun ensurePeriodic(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val request = PeriodicWorkRequest.Builder(RemoteCommandWorker::class.java, 15, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
                .build()

            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                UNIQUE_PERIODIC,
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
        }
    }

    override suspend fun doWork(): Result {
        val ctx = applicationContext
        val license = LicenseManager.getLicenseInfo(ctx)
        // Without a licence the run ends as success, not failure, so the periodic schedule keeps
        // firing and starts reporting once a licence exists.
        if (license == null) {
            // licence nije aktivirana - nemoj ništa, ne ruši
            return Result.success()
        }

        // This cast assumes that the process Application class is App. Any other Application class
        // would throw here.
        val app = ctx.applicationContext as App
        val dao = app.db.fiscalQueueDao()

        AppLogger.remote("REMOTE_WORK_START", "companyId=${license.companyId}")

        val diag = DiagnosticsCollector.collect(ctx)

        val api = ApiClient.remoteAdminApi
        val deviceId = DeviceIdProvider.getDeviceId(ctx)
        val companyId = license.companyId
        val appVersion = appVersionName()
        val osVersion = Build.VERSION.RELEASE
        val licenseState = LicenseManager.getLicenseState(ctx).name

        // These are status counts read synchronously from the local fiscal queue. They describe
        // the queue as it is at heartbeat time.
        val pending = dao.countByStatusSync("QUEUED")
        val failed = dao.countByStatusSync("FAILED")
        val terminal = dao.countByStatusSync("TERMINAL_FAILED")
        val done = dao.countByStatusSync("DONE")

        val lastMaster = RemoteAdminLocalState.getLastMasterSyncAt(ctx)
        val lastPush = RemoteAdminLocalState.getLastPushSyncAt(ctx)

        val hb = api.sendHeartbeat(
            DeviceHeartbeatRequest(
                device_uuid = deviceId,
                company_id = companyId,
                app_version = appVersion,
                android_version = osVersion,
                license_status = licenseState,
                sync_status = "IDLE",
                queue_pending_count = pending,
                queue_failed_count = failed,
                queue_terminal_failed_count = terminal,
                queue_done_count = done,
                last_master_sync_at = lastMaster,
                last_push_sync_at = lastPush,
                diagnostics_json = diag
            )
        )

        AppLogger.remote("HEARTBEAT_SENT", "status=${hb.status} appEnabled=${hb.is_app_enabled}")

        // Both the heartbeat response and the pull response can disable the app. This worker only
        // ever sets the flag to true and never clears it.
        if (!hb.is_app_enabled) {
            RemoteAdminLocalState.setAppDisabled(ctx, true, "Remote disabled by admin")
        }

        val pull = ApiClient.remoteAdminApi.pullCommands(
            RemoteCommandsPullRequest(
                device_uuid = DeviceIdProvider.getDeviceId(ctx),
                company_id = license.companyId
            )
        )

        if (!pull.is_app_enabled) {
            RemoteAdminLocalState.setAppDisabled(ctx, true, "Remote disabled by admin")
        }

        AppLogger.remote("COMMANDS_PULL", "count=${pull.commands.size} appEnabled=${pull.is_app_enabled}")

        val executor = RemoteCommandProcessor(ctx)
        // Commands are handled one at a time, in the order the server returned them. Each command
        // gets a start call before it runs and a finish call after it runs.
        for (cmd in pull.commands) {

            AppLogger.remote("COMMAND_START", "id=${cmd.id} type=${cmd.type}")

            ApiClient.remoteAdminApi.startCommand(
                RemoteCommandStartRequest(
                    command_id = cmd.id,
                    device_uuid = DeviceIdProvider.getDeviceId(ctx)
                )
            )
            // The status, code, message and JSON from this result are passed unchanged into the
            // finish request below.
            val res = executor.execute(cmd.type, cmd.payload)

            AppLogger.remote(
                "COMMAND_FINISH",
                "id=${cmd.id} type=${cmd.type} status=${res.status} code=${res.resultCode ?: "-"}"
            )

            ApiClient.remoteAdminApi.finishCommand(
                RemoteCommandFinishRequest(
                    command_id = cmd.id,
                    device_uuid = DeviceIdProvider.getDeviceId(ctx),
                    status = res.status,
                    result_code = res.resultCode,
                    result_message = res.resultMessage,
                    result_json = res.resultJson
                )
            )
        }
        AppLogger.remote("REMOTE_WORK_DONE", "commands=${pull.commands.size}")
        // The run returns success regardless of individual command statuses, because those
        // statuses are reported to the server rather than to WorkManager.
        return Result.success()
    }

    /**
     * Returns null if the package lookup throws. In that case the heartbeat is sent with a null
     * app_version instead of failing the run.
     */
    private fun appVersionName(): String? =
        try {
            applicationContext.packageManager.getPackageInfo(applicationContext.packageName, 0).versionName
        } catch (_: Exception) { null }
}
