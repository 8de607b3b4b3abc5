package club.telvilix.vpn.ui

import android.content.Context
import kotlin.coroutines.cancellation.CancellationException

import club.telvilix.vpn.data.SubscriptionManager

// Синхронизация подписки — исключения игнорируются
internal suspend fun syncSubscriptionQuietly(context: Context) {
    // Any other Exception from the sync is swallowed, so callers get no failure signal.
    try {
        SubscriptionManager.syncSubscription(context)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {}
}
