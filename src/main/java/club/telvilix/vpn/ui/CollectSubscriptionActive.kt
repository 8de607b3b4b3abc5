package club.telvilix.vpn.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import club.telvilix.vpn.BuildConfig
import club.telvilix.vpn.data.SubscriptionManager

/** Подписаться на активность подписки (в сборке ADMIN подписка всегда активна). */
suspend fun collectSubscriptionActive(context: Context, subscriptionActive: MutableState<Boolean>) {
    // In an ADMIN build the state stays true whatever the flow emits.
    SubscriptionManager.isActive(context).collect {
        subscriptionActive.value = it || BuildConfig.ADMIN
    }
}
