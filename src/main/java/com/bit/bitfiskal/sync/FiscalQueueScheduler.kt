/*
 * Schedules FiscalQueueWorker through WorkManager, both as an on-demand one-time run and as a
 * recurring run every 15 minutes, and each needs a network connection. The two use separate unique
 * names, so a kick and the periodic work can be queued at the same time.
 */
package com.bit.bitfiskal.sync

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object FiscalQueueScheduler {
    private const val UNIQUE_KICK = "fiscal_queue_kick"
    private const val UNIQUE_PERIODIC = "fiscal_queue_periodic"

    const val KEY_TRIGGER = "trigger"

    /**
     * The trigger string reaches the worker as input data under KEY_TRIGGER.
     */
    fun kick(context: Context, trigger: String = "manual") {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val input = Data.Builder()
            .putString(KEY_TRIGGER, trigger)
            .build()

        val request = OneTimeWorkRequestBuilder<FiscalQueueWorker>()
            .setInputData(input)
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
            .addTag("fiscal_queue")
            .build()

        // KEEP ignores a new kick while one is still enqueued or running, so repeated kicks
        // collapse into one run and the later trigger value is lost.
        WorkManager.getInstance(context).enqueueUniqueWork(
            UNIQUE_KICK,
            ExistingWorkPolicy.KEEP,
            request
        )
    }

    fun ensurePeriodic(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val periodic = PeriodicWorkRequestBuilder<FiscalQueueWorker>(15, TimeUnit.MINUTES)
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
            .addTag("fiscal_queue")
            .build()

        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            UNIQUE_PERIODIC,
            ExistingPeriodicWorkPolicy.KEEP,
            periodic
        )
    }
}
