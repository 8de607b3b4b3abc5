/*
 * Mirrors the promo-code-used flag from the subscription manager into Compose state, returning
 * only when that flow completes.
 */
package club.telvilix.vpn.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import club.telvilix.vpn.data.SubscriptionManager

/** Подписаться на признак использования промокода. */
suspend fun collectPromoUsed(context: Context, promoUsed: MutableState<Boolean>) {
    SubscriptionManager.isPromoUsed(context).collect { promoUsed.value = it }
}
