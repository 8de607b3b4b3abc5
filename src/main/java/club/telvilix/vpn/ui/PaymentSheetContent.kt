/*
 * Shows a payment bottom sheet whose screen is chosen by one string state, step, which moves among
 * "plans", "loading", "webview", "external", "success" and "error". PaymentSheet remembers all the
 * state holders, builds the bank plan list and passes everything to PaymentSheetContent, which
 * reads step and draws the matching screen. Taps on the plans screen call the private checkout
 * helpers. These write the same holders (step, errorMsg, paymentUrl, externalTarget), so the sheet
 * recomposes onto the next screen. The error screen always leads back to "plans". The success
 * button calls onPaymentComplete, and the external screen's button hands it to PaymentSyncAction.
 */
package club.telvilix.vpn.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import club.telvilix.vpn.billing.GoogleBilling
import club.telvilix.vpn.data.PaymentManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each color is a getter, so AppColors is read on every access rather than copied once when the
 * file loads. A change there is picked up the next time the sheet composes.
 */
private val surface1 get() = AppColors.surface1
private val surface2 get() = AppColors.surface2
private val border get() = AppColors.border
private val textPrimary get() = AppColors.textPrimary
private val textSecondary get() = AppColors.textSecondary
private val textMuted get() = AppColors.textMuted
private val accent get() = AppColors.accent
private val accentLight get() = AppColors.accentLight
private val green get() = AppColors.green
private val red get() = AppColors.red

/**
 * The payment sheet the main screen opens: the payment options and the bank checkout plans
 * (priced like the subscription screen), with [planId] preselected.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PaymentSheet(planId: String?, onDismiss: () -> Unit, onPaymentComplete: () -> Unit) {
    // Both values come from composition locals, so the texts follow the current app language and
    // the context is the one the sheet composes under. startGoogleCheckout later needs that
    // context to be an Activity.
    val appLanguage = LocalAppLanguage.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Every screen is chosen from this string, starting on "plans". Like the holders below, it is
    // remembered without keys: it lives as long as the sheet stays composed, and a new planId
    // passed while the sheet is open does not reset it.
    val step = remember { mutableStateOf("plans") }
    val errorMsg = remember { mutableStateOf("") }
    val externalTarget = remember { mutableStateOf("") }
    // A null planId becomes "", which matches no "basic_…" id, so no plan row starts highlighted.
    val selectedPlanId = remember { mutableStateOf(planId ?: "") }
    val paymentUrl = remember { mutableStateOf("") }
    // The list is not remembered and is rebuilt on every recomposition of PaymentSheet. Each entry
    // is (id, label, price text). For a duration with months = 3 the id is "basic_3m", and the
    // price text is durationTotal(MONTHLY_USD, d) passed through formatUsd.
    val plans = SUB_DURATIONS.map { d ->
        Triple("basic_${d.months}m", d.label(appLanguage), formatUsd(durationTotal(MONTHLY_USD, d)))
    }
    // Dismissing only calls onDismiss and resets no step. The caller decides whether the sheet
    // leaves composition, and leaving is what discards the remembered state and cancels scope.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = surface1,
        dragHandle = { BottomSheetDefaults.DragHandle() },
    ) {
        // A fresh PaymentSheetContent is built on each recomposition and invoked at once with ().
        // It holds no state of its own, only references to the remembered holders, so rebuilding
        // it loses nothing.
        PaymentSheetContent(
            appLanguage, plans, step, context, errorMsg, externalTarget, scope, selectedPlanId, paymentUrl,
            onPaymentComplete,
        )()
    }
}

/**
 * Carries the sheet's state holders and callbacks so that invoke and the private helpers can share
 * them. A write to any MutableState held here recomposes whatever read it in invoke.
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
     * Draws only the screen for the current step. A step string with no branch below leaves an
     * empty padded column.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 32.dp)
        ) {
            // Reading step.value here subscribes this composable, so any assignment to it swaps
            // the screen. That includes assignments from the checkout coroutine or the billing
            // callbacks.
            when (step.value) {
                "plans" -> {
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

                    // The two method rows, each a (title, subtitle, id) triple. The id alone
                    // drives both the click action and the icon. The texts come from pick, which
                    // selects among the English, Russian and Chinese variants by appLanguage.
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
                                    // An id with no branch here makes the row do nothing when
                                    // tapped.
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
                                            // Solana only shows a fixed message. The text is set
                                            // before the step, and the error screen reads errorMsg
                                            // when it draws.
                                            errorMsg.value = pick(
                                                appLanguage,
                                                "Solana checkout is not available yet.",
                                                "Оплата через Solana пока недоступна.",
                                                "Solana 支付暂未开放。"
                                            )
                                            step.value = "error"
                                        }
                                        "google" -> startGoogleCheckout(context, appLanguage, errorMsg, step)
                                    }
                                },
                            shape = RoundedCornerShape(12.dp),
                            color = surface2,
                            border = BorderStroke(1.dp, border)
                        ) {
                            // An id without its own glyph falls back to a generic one. clip comes
                            // before clickable in the modifier chain above, so the ripple stays
                            // inside the rounded corners.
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
                    // A caption separating the method rows above from the bank plan rows below.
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
                    // One row per entry of plans. The destructuring follows the triple order built
                    // in PaymentSheet: id is the plan id later sent to createPayment, label is the
                    // duration text and subscription is the price text.
                    plans.forEach { (id, label, subscription) ->
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(bottom = 8.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .clickable {
                                    // The tapped plan is recorded for highlighting, and the
                                    // spinner is shown before the coroutine starts, so the user
                                    // sees loading while createPayment runs. The selection
                                    // survives an error and stays highlighted after Try again.
                                    selectedPlanId.value = id
                                    step.value = "loading"
                                    // The coroutine is launched in the sheet's remembered scope,
                                    // so the checkout is cancelled if the sheet leaves
                                    // composition.
                                    scope.launch {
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
                    // A caption under the bank plans naming the accepted payment systems.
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
                    // Shown after another app was opened. externalTarget holds the option title
                    // set by openExternalCheckout.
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
                            // Runs PaymentSyncAction in the sheet's scope with onPaymentComplete
                            // passed along. This button never changes step itself.
                            Button(
                                onClick = { scope.launch { PaymentSyncAction(context, onPaymentComplete) } },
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
                    // This screen is shared by the bank plan flow and Google Play, and its text
                    // speaks of creating a payment in both cases.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(200.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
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
                            // Calls onPaymentComplete directly. Nothing in this file moves the
                            // step away from "success" afterwards.
                            Button(
                                onClick = onPaymentComplete,
                                colors = ButtonDefaults.buttonColors(containerColor = accent),
                                shape = RoundedCornerShape(10.dp)
                            ) {
                                ConnectButtonLabel(appLanguage)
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
                            // Shows whatever the last failing path wrote. For a bank checkout this
                            // may be a raw exception message.
                            Text(
                                errorMsg.value,
                                color = textSecondary,
                                fontSize = 14.sp,
                                textAlign = TextAlign.Center
                            )
                            Spacer(Modifier.height(16.dp))
                            // Goes back to the option list. errorMsg is not cleared, but only this
                            // screen shows it, and every path into "error" sets it first.
                            Button(
                                onClick = { step.value = "plans" },
                                colors = ButtonDefaults.buttonColors(containerColor = accent),
                                shape = RoundedCornerShape(10.dp)
                            ) {
                                TryAgainButtonLabel(appLanguage)
                            }
                        }
                    }
                }

                "webview" -> {
                    // Shown while the bank page is open and runPlanCheckout waits for the
                    // backend's answer.
                    Text(
                        pick(appLanguage, "Payment", "Оплата", "支付"),
                        color = textPrimary,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(vertical = 12.dp)
                    )
                    // The page area has a fixed 400dp height and a white background.
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(400.dp),
                        shape = RoundedCornerShape(12.dp),
                        color = Color.White
                    ) {
                        // The state holder itself is passed, not paymentUrl.value, so
                        // PaymentWebViewContent can read the current URL when it runs.
                        PaymentWebViewContent(paymentUrl)
                    }
                    Spacer(Modifier.height(12.dp))
                    // A caption under the page telling the user to complete the payment and wait
                    // for confirmation.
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

/**
 * One row of the method list: a glyph, then the title above the subtitle.
 */
@Composable
private fun PaymentOptionContent(icon: String, label: String, subscription: String) {
    Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(icon, color = accentLight, fontSize = 22.sp)
        Spacer(Modifier.width(14.dp))
        Column {
            Text(label, color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text(subscription, color = textSecondary, fontSize = 13.sp)
        }
    }
}

/**
 * One bank plan row. weight(1f) on the label takes all free width, which pushes the price to the
 * right edge.
 */
@Composable
private fun LegacyPaymentOptionContent(label: String, subscription: String) {
    Row(modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = textPrimary, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Text(subscription, color = accentLight, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}

/** Google Play: the billing flow reports back into the sheet's steps. */
private fun startGoogleCheckout(
    context: Context,
    appLanguage: AppLanguage,
    errorMsg: MutableState<String>,
    step: MutableState<String>,
) {
    // The context is cast to Activity before billing starts. When the cast fails, no billing flow
    // starts and the sheet goes straight to the error screen.
    val activity = context as? Activity ?: run {
        errorMsg.value = pick(appLanguage, "Google Play is unavailable.", "Google Play недоступен.", "Google Play 不可用。")
        step.value = "error"
        return
    }
    // The spinner shows first. The callbacks below then move the sheet to success, or to error
    // with the message GoogleBilling supplies.
    step.value = "loading"
    GoogleBilling.purchaseSubscription(
        activity,
        onComplete = { step.value = "success" },
        onError = { msg ->
            errorMsg.value = msg
            step.value = "error"
        },
    )
}

/**
 * Bank checkout: creates the payment, shows its page and waits until the backend reports it
 * done. A completed payment has its key imported and its expiry stored by awaitPayment.
 */
private suspend fun runPlanCheckout(
    context: Context,
    planId: String,
    paymentUrl: MutableState<String>,
    step: MutableState<String>,
    appLanguage: AppLanguage,
    errorMsg: MutableState<String>,
) {
    // Every failure ends at the single step.value = "error" after the try block, with errorMsg set
    // by whichever path failed.
    try {
        val payment = PaymentManager.createPayment(context, planId)
        // The URL is stored before switching to "webview", so the web view finds it filled in from
        // its first frame.
        paymentUrl.value = payment.paymentUrl
        step.value = "webview"
        // awaitPayment suspends while the page is shown. Only status "completed" counts as paid;
        // any other status falls through to the not-completed message.
        if (PaymentManager.awaitPayment(context, payment.paymentId).status == "completed") {
            step.value = "success"
            return
        }
        errorMsg.value = pick(appLanguage, "The payment was not completed.", "Платёж не завершён.", "支付未完成。")
    } catch (e: Exception) {
        // Any Exception from createPayment or awaitPayment lands here. Its own message wins, and
        // the localized text is used only when it has none.
        errorMsg.value = e.message ?: pick(appLanguage, "Could not create the payment.", "Не удалось создать платёж.", "无法创建支付。")
    }
    step.value = "error"
}

/** Opens a checkout in another app and waits on the "external" step for the user to return. */
private fun openExternalCheckout(
    context: Context,
    externalTarget: MutableState<String>,
    step: MutableState<String>,
    appLanguage: AppLanguage,
    errorMsg: MutableState<String>,
    url: String,
    title: String,
) {
    // startActivity runs first, so the title and the "external" step are set only once another app
    // has actually been launched.
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        externalTarget.value = title
        step.value = "external"
    } catch (e: ActivityNotFoundException) {
        // Only a missing handler app is caught here. The user lands on the error screen and can
        // return to the list from there.
        errorMsg.value = pick(appLanguage, "No app can open the checkout.", "Нет приложения для оплаты.", "没有可打开支付的应用。")
        step.value = "error"
    }
}
