package com.bit.bitfiskal.remote

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

/**
 * Schedules RemoteCommandWorker: the periodic heartbeat and command poll, and a one-time kick.
 */
object RemoteCommandScheduler {
    /**
     * Every kick uses this one unique name, so at most one kick is queued or running at a time.
     */
    private const val UNIQUE_KICK = "remote_admin_kick"

    /**
     * The input-data key under which kick passes its trigger.
     */
    const val KEY_TRIGGER = "trigger"

    fun ensurePeriodic(context: Context) {
        RemoteCommandWorker.ensurePeriodic(context)
    }

    /**
     * KEEP ignores a kick while one is pending or running, so polls never stack.
     */
    fun kick(context: Context, trigger: String) {
        // The kick waits until a network connection is available.
        val request = OneTimeWorkRequestBuilder<RemoteCommandWorker>()
            .setInputData(Data.Builder().putString(KEY_TRIGGER, trigger).build())
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()

        WorkManager.getInstance(context).enqueueUniqueWork(UNIQUE_KICK, ExistingWorkPolicy.KEEP, request)
    }
}
