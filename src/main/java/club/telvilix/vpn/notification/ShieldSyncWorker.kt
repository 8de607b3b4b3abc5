/*
 * A WorkManager periodic job that calls ShieldClient.syncBlocklist every hour, but only while a
 * network connection is available. schedule enqueues it under one fixed unique name. doWork
 * reports success when the sync returns and asks WorkManager to retry when it throws.
 */
package club.telvilix.vpn.notification

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import club.telvilix.vpn.data.ShieldClient
import java.util.concurrent.TimeUnit

/**
 * Раз в час (при наличии сети) обновляет блоклист через
 * ShieldClient.syncBlocklist(). При ошибке задача повторяется.
 */
class ShieldSyncWorker(
    ctx: Context,
    params: WorkerParameters,
) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        return try {
            ShieldClient.syncBlocklist(applicationContext)
            Result.success()
        } catch (_: Exception) {
            // Any Exception leads to a retry under WorkManager's backoff rather than a failed
            // result.
            Result.retry()
        }
    }

    companion object {
        private const val WORK_NAME = "shield_blocklist_sync"

        fun schedule(ctx: Context) {
            // Each run is deferred until the device has a connected network.
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val request = PeriodicWorkRequestBuilder<ShieldSyncWorker>(1, TimeUnit.HOURS)
                .setConstraints(constraints)
                .build()
            // KEEP leaves an already enqueued request with this name untouched, so repeated
            // schedule calls neither reset the hourly timer nor add duplicates.
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request,
            )
        }
    }
}
