package club.telvilix.vpn.ui

import android.content.Context

import club.telvilix.vpn.data.SubscriptionManager

// Синхронизация подписки — исключения игнорируются
internal suspend fun syncSubscriptionQuietly(context: Context) {
    // Any Exception from the sync is swallowed, so callers get no failure signal.
    try {
        SubscriptionManager.syncSubscription(context)
    } catch (e: Exception) {}
}
