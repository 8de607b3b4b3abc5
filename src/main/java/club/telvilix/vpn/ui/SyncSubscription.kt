package club.telvilix.vpn.ui

import android.content.Context
import club.telvilix.vpn.data.SubscriptionManager

/** Синхронизация подписки. Исключения игнорируются. */
suspend fun syncSubscription(context: Context) {
    // Callers cannot tell whether the sync succeeded.
    try {
        SubscriptionManager.syncSubscription(context)
    } catch (_: Exception) { }
}
