package club.telvilix.vpn.ui

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Renders the payment sheet as a state machine keyed on step. Every MutableState here is owned by
 * the caller, so writes from this class and from the helpers it calls are what move the sheet
 * between screens.
 */
private class PaymentSheetContent(
    private val appLanguage: AppLanguage,
    private val plans: List<Triple<String, String, String>>,
    private val step: MutableState<String>,
    private val context: Context,
    private val errorMsg: MutableState<String>,
    private val externalTarget: MutableState<String>,
    private val scope: CoroutineScope,
    private val selectedPlanId: MutableState<String>,
    private val paymentUrl: MutableState<String>,
    private val onPaymentComplete: () -> Unit,
) {
    /**
     * The invoke operator lets an instance be called like a composable function, as
     * PaymentSheetContent(...)().
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 32.dp)
        ) {
            // The known steps are "plans", "external", "loading", "success", "error" and
            // "webview". Any other value renders an empty padded column, so a misspelled step
            // string blanks the sheet instead of failing.
            when (step.value) {
                "plans" -> {
                    // Every pick call passes English, Russian, then Chinese text after the
                    // language. Keep that order when adding strings.
                    Text(
                        pick(
                            appLanguage,
                            "Choose payment method",
                            "Выберите способ оплаты",
                            "选择支付方式"
                        ),
                        color = textPrimary,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(top = 12.dp, bottom = 16.dp)
                    )

                    // Each option is a Triple of (title, subtitle, id). The id drives both the
                    // click handler and the icon, so a new option needs an id that both whens
                    // know.
                    listOf(
                        Triple(
                            pick(appLanguage, "Solana wallet", "Solana кошелёк", "Solana 钱包"),
                            pick(
                                appLanguage,
                                "Pay $5 USDC in the dApp",
                                "Оплата $5 USDC в dApp",
                                "在 dApp 中支付 5 USDC"
                            ),
                            "solana"
                        ),
                        Triple(
                            pick(appLanguage, "Google Play", "Google Play", "Google Play"),
                            pick(
                                appLanguage,
                                "Android subscription checkout",
                                "Оплата подписки через Android",
                                "Android 订阅结算"
                            ),
                            "google"
                        )
                    ).forEach { (title, subtitle, id) ->
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(bottom = 8.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .clickable {
                                    // There is no else branch, so an id missing from this when
                                    // makes its row do nothing on click.
                                    when (id) {
                                        "stars" -> openExternalCheckout(
                                            context,
                                            externalTarget,
                                            step,
                                            appLanguage,
                                            errorMsg,
                                            "https://t.me/example_checkout?start=subscribe",
                                            title
                                        )
                                        "solana" -> {
                                            // The "error" screen shows errorMsg.value, so errorMsg
                                            // has to be written whenever step becomes "error", or
                                            // the previous message is shown.
                                            errorMsg.value = pick(
                                                appLanguage,
                                                "Solana checkout is not available yet.",
                                                "Оплата через Solana пока недоступна.",
                                                "Solana 支付暂未开放。"
                                            )
                                            // The retry button on the error screen sets step back
                                            // to "plans", so this option always leads back to the
                                            // list.
                                            step.value = "error"
                                        }
                                        "google" -> startGoogleCheckout(context, appLanguage, errorMsg, step)
                                    }
                                },
                            shape = RoundedCornerShape(12.dp),
                            color = surface2,
                            border = BorderStroke(1.dp, border)
                        ) {
                            // Ids not covered here fall back to the "◈" icon rather than failing.
                            PaymentOptionContent(
                                icon = when (id) {
                                    "stars" -> "★"
                                    "solana" -> "◎"
                                    "google" -> "▶"
                                    else -> "◈"
                                },
                                label = title,
                                subscription = subtitle
                            )
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    // Everything below the option rows is driven by the plans list from the
                    // caller, not by the fixed options above.
                    Text(
                        pick(
                            appLanguage,
                            "Legacy bank checkout",
                            "Резервная оплата картой",
                            "备用银行卡支付"
                        ),
                        color = textMuted,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(Modifier.height(8.dp))
                    // The plans Triples are destructured as (id, label, subscription), which is a
                    // different order from the option Triples above (title, subtitle, id). Mixing
                    // the two shapes silently swaps fields.
                    plans.forEach { (id, label, subscription) ->
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(bottom = 8.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .clickable {
                                    // The selection is stored before checkout starts. It is never
                                    // cleared here, so the chosen row stays highlighted if the
                                    // flow returns to "plans" after an error.
                                    selectedPlanId.value = id
                                    // Switching to "loading" right away removes the plan rows from
                                    // composition, so further taps can't launch a second checkout
                                    // while the first coroutine is pending.
                                    step.value = "loading"
                                    scope.launch {
                                        // runPlanCheckout receives the same step, errorMsg and
                                        // paymentUrl states, and it runs in the caller's scope, so
                                        // it outlives this composition only as long as that scope
                                        // does.
                                        runPlanCheckout(context, id, paymentUrl, step, appLanguage, errorMsg)
                                    }
                                },
                            shape = RoundedCornerShape(12.dp),
                            color = if (selectedPlanId.value == id) accent.copy(alpha = 0.12f) else surface2,
                            border = BorderStroke(
                                1.dp,
                                if (selectedPlanId.value == id) accent.copy(alpha = 0.35f) else border
                            )
                        ) {
                            LegacyPaymentOptionContent(
                                label = label,
                                subscription = subscription
                            )
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    Text(
                        pick(
                            appLanguage,
                            "SBP, MIR, Visa, Mastercard",
                            "СБП, МИР, Visa, Mastercard",
                            "SBP、MIR、Visa、Mastercard"
                        ),
                        color = textMuted,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth()
                    )
                }

                "external" -> {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(220.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Icon(
                                Icons.Default.Settings,
                                contentDescription = null,
                                tint = accentLight,
                                modifier = Modifier.size(48.dp)
                            )
                            Spacer(Modifier.height(14.dp))
                            // The heading is whatever externalTarget currently holds. This class
                            // never resets it, so it carries over between checkouts until
                            // something writes it again.
                            Text(
                                externalTarget.value,
                                color = textPrimary,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Spacer(Modifier.height(8.dp))
                            Text(
                                pick(
                                    appLanguage,
                                    "Complete checkout in the opened app, then return here.",
                                    "Завершите оплату в открытом приложении и вернитесь сюда.",
                                    "请在打开的应用中完成支付，然后返回此处。"
                                ),
                                color = textSecondary,
                                fontSize = 14.sp,
                                textAlign = TextAlign.Center
                            )
                            Spacer(Modifier.height(18.dp))
                            // Confirmation runs in a coroutine from the caller's scope and
                            // receives onPaymentComplete. Unlike the success screen, this button
                            // does not call the callback directly.
                            Button(
                                onClick = { scope.launch { confirmExternalPayment(context, onPaymentComplete) } },
                                colors = ButtonDefaults.buttonColors(containerColor = accent),
                                shape = RoundedCornerShape(10.dp)
                            ) {
                                Text(
                                    pick(
                                        appLanguage,
                                        "I completed payment",
                                        "Я завершил оплату",
                                        "我已完成支付"
                                    ),
                                    color = Color.White
                                )
                            }
                        }
                    }
                }

                "loading" -> {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(200.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // This screen has no cancel or back action. Leaving it depends
                            // entirely on another writer changing step.
                            CircularProgressIndicator(color = accent)
                            Spacer(Modifier.height(16.dp))
                            Text(
                                pick(
                                    appLanguage,
                                    "Creating payment...",
                                    "Создаём платёж...",
                                    "正在创建支付..."
                                ),
                                color = textSecondary,
                                fontSize = 14.sp
                            )
                        }
                    }
                }

                "success" -> {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(250.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Icon(
                                Icons.Default.CheckCircle,
                                contentDescription = null,
                                tint = green,
                                modifier = Modifier.size(64.dp)
                            )
                            Spacer(Modifier.height(16.dp))
                            Text(
                                pick(appLanguage, "Payment successful!", "Оплата прошла!", "支付成功！"),
                                color = textPrimary,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Spacer(Modifier.height(8.dp))
                            Text(
                                pick(
                                    appLanguage,
                                    "Subscription is active and the VPN is ready.",
                                    "Подписка активирована, VPN готов к работе",
                                    "订阅已激活，VPN 可以使用。"
                                ),
                                color = textSecondary,
                                fontSize = 14.sp,
                                textAlign = TextAlign.Center
                            )
                            Spacer(Modifier.height(24.dp))
                            // Here onPaymentComplete is invoked directly on tap, with no further
                            // checks in this class.
                            Button(
                                onClick = onPaymentComplete,
                                colors = ButtonDefaults.buttonColors(containerColor = accent),
                                shape = RoundedCornerShape(10.dp)
                            ) {
                                SuccessButtonLabel(appLanguage)
                            }
                        }
                    }
                }

                "error" -> {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(200.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Icon(
                                Icons.Default.Info,
                                contentDescription = null,
                                tint = red,
                                modifier = Modifier.size(48.dp)
                            )
                            Spacer(Modifier.height(12.dp))
                            Text(
                                errorMsg.value,
                                color = textSecondary,
                                fontSize = 14.sp,
                                textAlign = TextAlign.Center
                            )
                            Spacer(Modifier.height(16.dp))
                            // Retry only resets step. errorMsg, selectedPlanId and paymentUrl keep
                            // their old values.
                            Button(
                                onClick = { step.value = "plans" },
                                colors = ButtonDefaults.buttonColors(containerColor = accent),
                                shape = RoundedCornerShape(10.dp)
                            ) {
                                ErrorButtonLabel(appLanguage)
                            }
                        }
                    }
                }

                "webview" -> {
                    Text(
                        pick(appLanguage, "Payment", "Оплата", "支付"),
                        color = textPrimary,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(vertical = 12.dp)
                    )
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(400.dp),
                        shape = RoundedCornerShape(12.dp),
                        color = Color.White
                    ) {
                        // The state holder itself is passed, not paymentUrl.value, so
                        // WebViewContent can read the current URL when it runs.
                        WebViewContent(paymentUrl)
                    }
                    Spacer(Modifier.height(12.dp))
                    Text(
                        pick(
                            appLanguage,
                            "Complete the payment and wait for confirmation.",
                            "Оплатите и дождитесь подтверждения",
                            "请完成支付并等待确认。"
                        ),
                        color = textMuted,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        }
    }
}
