/*
 * A WorkManager job, run every 15 minutes, that refreshes subscription data, reads the remaining
 * time, the trial flag and the expiry, then posts at most one reminder per run. The when block
 * picks the most urgent threshold that matches. Each threshold has its own notification id, so a
 * later run replaces a reminder of the same kind instead of stacking a new one. schedule creates
 * the channel before it enqueues the work that posts to it.
 */
package club.telvilix.vpn.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import club.telvilix.vpn.MainActivity
import club.telvilix.vpn.R
import club.telvilix.vpn.data.SubscriptionManager
import club.telvilix.vpn.ui.tr
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first

/**
 * Проверяет истечение подписки и показывает notification:
 *   - 24ч до истечения
 *   - 1ч до истечения
 *   - 5мин до окончания триала
 *   - момент истечения
 *
 * Запускается WorkManager-ом каждые 15 минут.
 */
class SubscriptionWorker(
    ctx: Context, params: WorkerParameters,
) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        // Подтягиваем актуальные данные перед проверкой
        try {
            // A failed sync is ignored, and the checks below run on whatever values are already
            // stored.
            SubscriptionManager.syncSubscription(applicationContext)
        } catch (_: Exception) {
        }

        // first() takes the current value of each flow once instead of collecting it.
        val remaining = SubscriptionManager.getRemainingMs(applicationContext).first()
        val isTrial = SubscriptionManager.isTrial(applicationContext).first()
        val expireAt = SubscriptionManager.getExpireAt(applicationContext).first()

        // Срок подписки не задан — нечего проверять
        if (expireAt == 0L) return Result.success()

        // Branches are tried in order and only the first match fires. For example, 30 minutes left
        // without a trial skips the trial-only 5-minute branch and posts the 1-hour reminder. More
        // than 24 hours left matches nothing.
        when {
            remaining <= 0 -> notify(
                NOTIF_ID_EXPIRED,
                tr("Subscription expired", "Подписка истекла", "订阅已到期"),
                tr("Renew your subscription to keep the VPN working", "Продлите подписку для продолжения работы VPN", "请续订以继续使用 VPN"),
            )
            // Only trials get this branch. A paid subscription with 3 minutes left falls through
            // to the 1-hour reminder.
            remaining <= 5 * 60 * 1000L && isTrial -> notify(
                NOTIF_ID_5M,
                tr("Less than 5 minutes left", "Осталось менее 5 минут", "剩余不到 5 分钟"),
                tr("Your trial is ending. Get a subscription!", "Пробный период заканчивается. Оформите подписку!", "试用即将结束，快来订阅吧！"),
            )
            remaining <= 60 * 60 * 1000L -> notify(
                NOTIF_ID_1H,
                tr("Subscription expires in an hour", "Подписка истекает через час", "订阅将在一小时后到期"),
                tr("Renew now so you don't lose access", "Продлите подписку, чтобы не потерять доступ", "请立即续订以免失去访问权限"),
            )
            remaining <= 24 * 60 * 60 * 1000L -> notify(
                NOTIF_ID_24H,
                tr("Subscription expires tomorrow", "Подписка истекает завтра", "订阅将于明天到期"),
                tr("Less than a day left. Renew now!", "Осталось менее суток. Продлите сейчас!", "剩余不到一天，请立即续订！"),
            )
        }

        // The run reports success even when the sync failed, so WorkManager does not retry it.
        return Result.success()
    }

    private fun notify(id: Int, title: String, text: String) {
        // Tapping opens MainActivity. Every reminder uses request code 0 with the same intent, so
        // they share one PendingIntent.
        val pi = PendingIntent.getActivity(
            applicationContext, 0,
            Intent(applicationContext, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val nm = applicationContext.getSystemService(NotificationManager::class.java)
        // Posting again with the same id replaces the existing notification. Because of
        // auto-cancel, a dismissed reminder comes back on the next run while the same threshold
        // still holds.
        nm.notify(id, NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_qs_shield)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build(),
        )
    }

    companion object {
        const val CHANNEL_ID = "ezclub_subscription"
        /**
         * Four distinct ids, one for each threshold, so different kinds of reminder can appear
         * side by side.
         */
        private const val NOTIF_ID_24H     = 100
        private const val NOTIF_ID_1H      = 101
        private const val NOTIF_ID_5M      = 102
        private const val NOTIF_ID_EXPIRED = 103
        private const val WORK_NAME        = "subscription_check"

        fun schedule(ctx: Context) {
            // The channel must exist before notify runs, or notifications on this channel are not
            // shown on Android 8 and later.
            createChannel(ctx)
            WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<SubscriptionWorker>(15, TimeUnit.MINUTES).build(),
            )
        }

        private fun createChannel(ctx: Context) {
            NotificationChannel(
                CHANNEL_ID,
                tr("Subscription", "Подписка", "订阅"),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = tr("PrismGuard subscription alerts", "Уведомления о подписке PrismGuard", "PrismGuard 订阅通知")
                // Registering an existing channel id again only updates its name and description,
                // so calling schedule repeatedly is harmless.
                ctx.getSystemService(NotificationManager::class.java).createNotificationChannel(this)
            }
        }
    }
}
