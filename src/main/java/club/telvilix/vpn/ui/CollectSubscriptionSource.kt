/*
 * Copies each subscription source string from the subscription manager into Compose state.
 */
package club.telvilix.vpn.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import club.telvilix.vpn.data.SubscriptionManager

/** Подписаться на источник подписки. */
suspend fun collectSubscriptionSource(context: Context, subscriptionSource: MutableState<String>) {
    // Suspends for as long as the flow keeps emitting.
    SubscriptionManager.getSource(context).collect { subscriptionSource.value = it }
}
