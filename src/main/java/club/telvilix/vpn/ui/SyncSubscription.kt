/*
 * Runs one subscription sync and swallows its ordinary failures.
 */
package club.telvilix.vpn.ui

import android.content.Context
import club.telvilix.vpn.data.SubscriptionManager
import kotlin.coroutines.cancellation.CancellationException

/** Синхронизация подписки. Ошибки синхронизации игнорируются, отмена пробрасывается. */
suspend fun syncSubscription(context: Context) {
    try {
        SubscriptionManager.syncSubscription(context)
    } catch (e: CancellationException) {
        // Rethrown so the catch-all below cannot stop the caller's coroutine from being cancelled.
        throw e
    } catch (_: Exception) { }
}
