/*
 * Redeems the typed promo code through PaymentManager and reports the outcome through the shared
 * Compose state holders. On failure it sets promoOk to false and turns the returned error string
 * into a localized message. On success it records the entitlement with SubscriptionGate, stores
 * the expiry tagged as coming from a promo, shows a success message and clears the code. promoBusy
 * is set to false after either path, so a caller that set it to true before launching invoke sees
 * it cleared when the call returns normally.
 */
package club.telvilix.vpn.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import club.telvilix.vpn.data.SubscriptionManager
import club.telvilix.vpn.wallet.PaymentManager
import club.telvilix.vpn.wallet.SubscriptionGate

internal class PromoRedeemAction(
    private val context: Context,
    private val appLanguage: AppLanguage,
    private val promoCode: MutableState<String>,
    private val promoOk: MutableState<Boolean>,
    private val promoMsg: MutableState<String>,
    private val promoBusy: MutableState<Boolean>,
) {
    suspend fun invoke() {
        // Surrounding whitespace is trimmed before sending, so " ABC " is redeemed as "ABC". The
        // field keeps the text as typed.
        val result = PaymentManager.redeem(promoCode.value.trim())
        if (!result.ok) {
            promoOk.value = false
            val messageState = promoMsg
            val error = result.error
            val errorMessage = if (error != null) {
                // Only these exact error strings get their own wording. Any other string, like a
                // null error, gets the generic "Could not apply code" message.
                when (error) {
                    "invalid code" -> {
                        pick(
                            appLanguage,
                            "Invalid code.",
                            "Неверный код.",
                            "无效代码。",
                        )
                    }

                    "code expired" -> {
                        pick(
                            appLanguage,
                            "Code expired.",
                            "Код истёк.",
                            "代码已过期。",
                        )
                    }

                    "code fully used" -> {
                        pick(
                            appLanguage,
                            "Code limit reached.",
                            "Лимит кода исчерпан.",
                            "已达到代码使用限制。",
                        )
                    }

                    "already redeemed by this wallet" -> {
                        pick(
                            appLanguage,
                            "This code was already used on this wallet.",
                            "Этот код уже использован на этом кошельке.",
                            "此代码已在此钱包上使用过。",
                        )
                    }

                    "no_wallet" -> {
                        pick(
                            appLanguage,
                            "Connect a wallet first.",
                            "Сначала подключите кошелёк.",
                            "请先连接钱包。",
                        )
                    }

                    else -> {
                        pick(
                            appLanguage,
                            "Could not apply code.",
                            "Не удалось применить код.",
                            "无法应用代码。",
                        )
                    }
                }
            } else {
                pick(
                    appLanguage,
                    "Could not apply code.",
                    "Не удалось применить код.",
                    "无法应用代码。",
                )
            }
            messageState.value = errorMessage
        } else {
            // The entitlement and the expiry are stored before promoOk and promoMsg change. The
            // tier and expireAt come straight from the redeem result.
            SubscriptionGate.setEntitlement(
                context,
                true,
                result.tier,
                result.expireAt,
            )
            SubscriptionManager.setExpireAt(context, result.expireAt, source = "promo")
            promoOk.value = true
            promoMsg.value = pick(
                appLanguage,
                "Activated! Premium is now on your wallet.",
                "Активировано! Премиум подключён к кошельку.",
                "已激活！高级版已绑定到您的钱包。",
            )
            // The input is cleared only on success, so a rejected code stays in the field for the
            // user to correct.
            promoCode.value = ""
        }
        // This runs after both branches and resets the busy flag, so the apply control can be used
        // again.
        promoBusy.value = false
    }
}
