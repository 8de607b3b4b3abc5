/*
 * Takes one value from the remaining-time flow every 30 seconds and stores it in Compose state.
 */
package club.telvilix.vpn.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import club.telvilix.vpn.data.SubscriptionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive

/** Обновлять оставшиеся мс подписки каждые 30 секунд, пока корутина активна. */
suspend fun CoroutineScope.collectSubscriptionRemainingMs(context: Context, subscriptionRemainingMs: MutableState<Long>) {
    // Stops once the scope's job is cancelled; delay also throws on cancellation.
    while (isActive) {
        // first() reads one value, then cancels that flow.
        subscriptionRemainingMs.value = SubscriptionManager.getRemainingMs(context).first()
        delay(30_000L)
    }
}
