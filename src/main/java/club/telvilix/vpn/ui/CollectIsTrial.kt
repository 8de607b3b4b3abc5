/*
 * Copies every trial flag emitted by the subscription manager into Compose state until collection
 * ends.
 */
package club.telvilix.vpn.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import club.telvilix.vpn.data.SubscriptionManager

/** Подписаться на признак триала. */
suspend fun collectIsTrial(context: Context, isTrial: MutableState<Boolean>) {
    SubscriptionManager.isTrial(context).collect { isTrial.value = it }
}
