package club.telvilix.vpn.ui

import android.content.Context

import club.telvilix.vpn.data.SubscriptionManager

suspend fun PaymentSyncAction(context: Context, onPaymentComplete: () -> Unit) {
    try {
        // Sync errors are swallowed, so the callback below always runs.
        SubscriptionManager.syncSubscription(context)
    } catch (e: Exception) {
        // A failed sync does not block completing the payment flow.
    }
    onPaymentComplete()
}
