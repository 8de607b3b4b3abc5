/*
 * Runs a subscription purchase and reports its progress through the MutableState holders it
 * receives. paySubscription calls PaymentManager.pay, then either shows the failure or stores the
 * entitlement, the expiry and the VPN key. If the payment is not yet active, it first polls the
 * payment status. Both success paths end in activateVpnKey.
 */
package club.telvilix.vpn.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import club.telvilix.vpn.data.ProfileRepository
import club.telvilix.vpn.data.ShieldClient
import club.telvilix.vpn.data.SubscriptionManager
import club.telvilix.vpn.data.VpnProfile
import club.telvilix.vpn.wallet.PaymentManager
import club.telvilix.vpn.wallet.SubscriptionGate
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay

/** Pays the subscription via PaymentManager, grants the entitlement and imports the
 *  purchased VPN key as the active profile. */
suspend fun paySubscription(
    total: Double, currency: MutableState<String>,
    selectedMonths: MutableState<Int>,
    shieldFirewallEnabled: State<Boolean>,
    shieldDialogResult: MutableState<ShieldClient.InspectResult?>,
    shieldDialogDeferred: MutableState<kotlinx.coroutines.CompletableDeferred<Boolean>?>,
    appLanguage: AppLanguage,
    context: Context,
    paying: MutableState<Boolean>,
    payOk: MutableState<Boolean>,
    payMsg: MutableState<String?>,
    confirming: MutableState<Boolean>,
) {
    // With the shield firewall on, the inspection result is shown in a dialog and the
    // payment waits for the user's answer.
    val dl: (suspend (ShieldClient.InspectResult) -> Boolean)? = if (shieldFirewallEnabled.value) {
        { inspection ->
            val deferred = CompletableDeferred<Boolean>()
            // The deferred is stored before the inspection result, so any code reacting to the
            // non-null result already finds the deferred it must complete.
            shieldDialogDeferred.value = deferred
            shieldDialogResult.value = inspection
            // Suspends until the dialog side completes the deferred, and that Boolean becomes the
            // callback's answer to PaymentManager.pay.
            deferred.await()
        }
    } else null
    val result = PaymentManager.pay(
        "basic_monthly", currency.value,
        selectedMonths.value, total,
        dl,
    )
    // On failure only paying and payMsg change, and confirming and payOk keep their values. The
    // message is null when the exception carries none.
    if (result.isFailure) {
        paying.value = false
        payMsg.value = result.exceptionOrNull()?.message
        return
    }
    val p = result.getOrThrow()
    // Payment not confirmed yet: poll the payment status until it becomes active.
    if (!p.active) {
        paying.value = false
        confirming.value = true
        payMsg.value = pick(appLanguage, "Confirming payment…", "Подтверждаем платёж…", "确认支付中…")
        var fin: PaymentManager.PaymentResult? = null
        // At most 18 checks are made, 5 seconds apart, so the wait ends after about 90 seconds. A
        // null status counts the same as an inactive one.
        for (attempt in 0 until 18) {
            delay(5_000)
            val s = PaymentManager.status()
            if (s != null && s.active) { fin = s; break }
        }
        if (fin != null) {
            SubscriptionGate.setEntitlement(context, true, fin.tier, fin.expireAt)
            SubscriptionManager.setExpireAt(context, fin.expireAt, false, "solana")
            activateVpnKey(context, fin.vpnKey)
            payOk.value = true
            payMsg.value = pick(appLanguage, "Subscription active!", "Подписка активна!", "订阅已激活！")
        } else {
            // After the timeout nothing is stored and payOk stays false, so only the message tells
            // the user the outcome.
            payMsg.value = pick(appLanguage,
                "Still confirming — your subscription will activate shortly.",
                "Ещё подтверждается — подписка скоро активируется.",
                "仍在确认 — 订阅将很快激活。")
        }
        confirming.value = false
        return
    }
    paying.value = false; payOk.value = true; payMsg.value = pick(appLanguage, "Subscription active!", "Подписка активна!", "订阅已激活！")
    SubscriptionGate.setEntitlement(context, true, p.tier, p.expireAt)
    SubscriptionManager.setExpireAt(context, p.expireAt, false, "solana")
    activateVpnKey(context, p.vpnKey)
}

internal suspend fun activateVpnKey(context: Context, vpnKey: String?) {
    val real = vpnKey?.takeIf { it.isNotBlank() && it.startsWith("vless://") }
    if (real != null) {
        val profile = VpnProfile(name = "PrismGuard", vlessUri = real, source = "purchase")
        // The profile is added first, so its id exists in the repository when it is made active.
        ProfileRepository.addProfile(context, profile)
        ProfileRepository.setActiveProfile(context, profile.id)
    }
}
