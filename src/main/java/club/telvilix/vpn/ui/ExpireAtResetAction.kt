/*
 * Suspending action that stores an expiry of 0L through SubscriptionManager for the given Context.
 */
package club.telvilix.vpn.ui

import android.content.Context

import club.telvilix.vpn.data.SubscriptionManager

private class ExpireAtResetAction(
    private val context: Context,
) {
    suspend fun invoke() {
        SubscriptionManager.setExpireAt(context, 0L)
    }
}
