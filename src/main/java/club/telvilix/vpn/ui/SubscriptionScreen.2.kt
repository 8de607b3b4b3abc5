package club.telvilix.vpn.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import club.telvilix.vpn.BuildConfig
import club.telvilix.vpn.data.SecurePrefs
import club.telvilix.vpn.data.ShieldClient
import club.telvilix.vpn.data.SubscriptionManager
import club.telvilix.vpn.data.VpnPrefs
import club.telvilix.vpn.wallet.BalanceCache
import club.telvilix.vpn.wallet.PaymentManager
import club.telvilix.vpn.wallet.SubscriptionGate
import club.telvilix.vpn.wallet.WalletManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch

// ─── Subscription plans ──────────────────────────────────────────────────────

private data class SubTier(
    val id: String,
    val tag: String,
    val priceUsd: Int,
    val devices: Int,
    val color: Color,
    val multi: Boolean = false,
)

/**
 * The id "free" is special-cased by the screen: it hides the currency, period and payment
 * controls. Paid priceUsd values double as chargeCents keys for the card price.
 */
private val SUB_TIERS = listOf(
    SubTier(
        id = "free", tag = "Free Trial",
        priceUsd = 0, devices = 2, color = Color(0xFF9CA3AF),
    ),
    SubTier(
        id = "basic", tag = "Basic",
        priceUsd = 5, devices = 1, color = Color(0xFF60A5FA), multi = false,
    ),
    SubTier(
        id = "medium", tag = "Standard",
        priceUsd = 14, devices = 5, color = Color(0xFFC485FF), multi = false,
    ),
    SubTier(
        id = "max", tag = "Premium", priceUsd = 27, devices = 10, color = Color(0xFFF59E0B), multi = false,
    ),
    SubTier(
        id = "pro", tag = "Pro", priceUsd = 50, devices = 25, color = Color(0xFFEC4899), multi = true,
    )
)

/**
 * label is a function so the period text follows the current AppLanguage at each recomposition.
 */
private data class SubDuration(
    val months: Int,
    val label: (s: AppLanguage) -> String,
)

private val SUB_DURATIONS = run {
    listOf(
        SubDuration(1,  { s -> pick(s, "1 month", "1 месяц", "1个月") }),
        SubDuration(3,  { s -> pick(s, "3 months", "3 месяца", "3个月") }),
        SubDuration(6,  { s -> pick(s, "6 months", "6 месяцев", "6个月") }),
        SubDuration(12, { s -> pick(s, "12 months", "12 месяцев", "12个月") }),
    )
}

// ─── Subscription payment section ─────────────────────────────────────────────
// Plan comparison, billing period picker and the payment controls (wallet card,
// balance readout and Subscribe button).

private val SubOrbitron = appOrbitronFamily
val SubExo2 = appExo2Family

/**
 * Shows the plan comparison, billing period and payment controls. The branch depends on
 * BuildConfig.EXTERNAL_PAYMENTS: checkout via crypto or card when it is true, and an on-chain
 * Solana wallet payment when it is false.
 */
@Composable
fun SubscriptionSection() {
    val language = LocalAppLanguage.current
    val scope = rememberCoroutineScope()
    val dark = AppColors.isDark()
    val screenWidthDp = LocalConfiguration.current.screenWidthDp
    // Widths under 360 dp get smaller fonts and a shorter wallet address.
    val isSmallWidth = screenWidthDp < 360
    val glassBg = if (dark) appSurface1.copy(alpha = 0.68f) else Color.White.copy(alpha = 0.84f)
    val glassTile = if (dark) appSurface2.copy(alpha = 0.78f) else Color(0xFFF3F9FD).copy(alpha = 0.96f)
    val glassBorder = appBorder.copy(alpha = if (dark) 0.42f else 0.28f)

    // Observe wallet address from StateFlow.
    val walletAddr by WalletManager.addressFlow.collectAsState()
    var connecting by remember { mutableStateOf(false) }
    var connectError by remember { mutableStateOf<String?>(null) }

    // The screen opens on the Basic tier and a 1-month period.
    var tierId by remember { mutableStateOf("basic") }
    var selectedMonths by remember { mutableStateOf(1) }
    // Which token the subscription is paid in. Defaults to USDC.
    var currency by remember { mutableStateOf("USDC") }
    // "crypto" | "card" — which payment rail the user picks before Subscribe.
    var paymentMethod by remember { mutableStateOf("crypto") }
    var paying by remember { mutableStateOf(false) }
    var confirming by remember { mutableStateOf(false) }
    var payMessage by remember { mutableStateOf<String?>(null) }
    var payOk by remember { mutableStateOf(false) }
    var balances by remember { mutableStateOf<PaymentManager.Balances?>(null) }
    var balanceLoading by remember { mutableStateOf(false) }
    // Bumped by tapping the "balance unavailable" hint; part of the balance
    // LaunchedEffect's keys so incrementing it re-runs the fetch.
    var balanceRefreshKey by remember { mutableStateOf(0) }
    // Live SOL/USD rate, used as a fallback when the balance fetch has no rate.
    var solUsdRate by remember { mutableStateOf<Double?>(null) }

    val context = LocalContext.current

    LaunchedEffect(Unit) {
        // This is fetched once while the section stays composed. It only fills in when the balance
        // fetch carries no usable rate.
        solUsdRate = PaymentManager.solUsdQuick()
    }

    // Transaction firewall: a review dialog with the inspection verdict before the
    // subscription transfer is signed.
    val firewallEnabled by VpnPrefs.getShieldTransactionFirewallEnabled(context).collectAsState(initial = true)
    var inspectResult by remember { mutableStateOf<ShieldClient.InspectResult?>(null) }
    var pendingDeferred by remember { mutableStateOf<CompletableDeferred<Boolean>?>(null) }

    // Load balances whenever the wallet address changes or a retry is requested.
    LaunchedEffect(walletAddr, balanceRefreshKey) {
        val addr = walletAddr
        if (addr == null) {
            balances = null
            balanceLoading = false
            return@LaunchedEffect
        }
        // Paint from cache instantly, then fetch live underneath.
        val cached = BalanceCache.load(context, addr)
        if (cached != null) {
            balances = cached
            balanceLoading = false
        } else {
            balances = null
            balanceLoading = true
        }
        // This runs as a child so the live balance fetch and the status call below proceed
        // concurrently. Status is not held up by the balance request.
        launch {
            val live = PaymentManager.balances(addr)
            // A failed live fetch keeps whatever was cached. Loading is cleared either way, so
            // with no cache and no live result the text becomes the tap-to-retry hint.
            if (live != null) {
                balances = live
                BalanceCache.save(context, addr, live)
            }
            balanceLoading = false
        }
        // Refresh the entitlement from the backend and cache it locally.
        val result = PaymentManager.status()
        // A null status leaves the stored entitlement untouched. An inactive result stores expiry
        // 0 with SubscriptionManager, while SubscriptionGate still receives the raw expireAt.
        if (result != null) {
            SubscriptionGate.setEntitlement(context, result.active, result.tier, result.expireAt)
            val exp = if (result.active) result.expireAt else 0L
            SubscriptionManager.setExpireAt(context, exp, path = "solana")
        }
    }

    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = if (BuildConfig.EXTERNAL_PAYMENTS) {
                pick(language, "Choose a plan — pay with crypto or card.", "Выберите план — оплата криптой или картой.", "选择套餐 — 加密货币或银行卡支付。")
            } else {
                pick(language, "Pay on-chain with your Solana wallet.", "Оплата ончейн вашим Solana-кошельком.", "用您的 Solana 钱包链上支付。")
            },
            color = appTextSecondary, fontSize = 13.sp, fontFamily = SubExo2, fontWeight = FontWeight.Medium
        )
        Spacer(modifier = Modifier.height(14.dp))
        SubComparisonTable(tierId, { tierId = it }, dark, glassTile, glassBorder)
        Spacer(modifier = Modifier.height(16.dp))

        // An unknown tier id yields price 0 rather than a crash.
        val tier = SUB_TIERS.find { it.id == tierId }
        val priceUsd = tier?.priceUsd ?: 0
        // Prefer the rate from the balance fetch; fall back to the quick quote.
        val solBalanceUsd = balances?.solUsd?.takeIf { it > 0 } ?: solUsdRate?.takeIf { it > 0 }

        // Discounted charge in cents, keyed by the plan's USD price.
        val chargeCents = mapOf(5.0 to 490, 14.0 to 1390, 27.0 to 2590, 50.0 to 4900)
        // The cache is keyed only on solBalanceUsd. paymentMethod and currency are read through
        // their state delegates when the lambda is called, so a switch still shows the current
        // values.
        val chargeLabel: (Double) -> String = remember(solBalanceUsd) {
            { amount: Double ->
                val cents = chargeCents[amount]
                when {
                    // The card price applies only when the amount exactly equals a chargeCents
                    // key. Those keys are 5, 14, 27 and 50, and they must track the priceUsd
                    // values in SUB_TIERS. For example, card with 5.0 gives 490 cents, shown as
                    // formatUsd(4.90). Any total not in the map falls through to the plain USD
                    // amount.
                    paymentMethod == "card" && cents != null -> formatUsd(cents / 100.0)
                    // The USD amount is converted at the current SOL/USD rate. For example, 5.0 at
                    // a rate of 125.0 gives "≈ 0.0400 SOL". String.format uses the default locale,
                    // so the decimal separator can be a comma.
                    currency == "SOL" && solBalanceUsd != null -> "≈ ${"%.4f".format(amount / solBalanceUsd)} SOL"
                    else -> formatUsd(amount)
                }
            }
        }

        // Only the free tier shows this note. All the payment sections below are skipped for it.
        if (tierId == "free") {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = glassTile,
                border = BorderStroke(1.dp, glassBorder)
            ) {
                Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
                    Text(
                        text = pick(language, "Free plan — no payment needed.", "Бесплатный план — оплата не нужна.", "免费套餐 — 无需付款。"),
                        color = appTextSecondary,
                        fontSize = 13.sp, fontFamily = SubExo2
                    )
                }
            }
        }

        // ── Payment currency row ────────────────────────────────────────────────
        if (tierId != "free" && !BuildConfig.EXTERNAL_PAYMENTS) {
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = pick(language, "Pay with", "Оплата в", "支付方式"),
                color = appTextSecondary, fontSize = 13.sp, fontFamily = SubExo2, fontWeight = FontWeight.SemiBold
            )
            Spacer(modifier = Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Only USDC and SOL are offered. The choice drives the balance readout, the
                // sufficiency check and whether prices are shown in SOL.
                listOf("USDC", "SOL").forEach { cur ->
                    val selected = cur == currency
                    Surface(
                        modifier = Modifier
                            .weight(1f)
                            .clickable { currency = cur },
                        shape = RoundedCornerShape(14.dp),
                        color = if (selected) appAccentLight.copy(alpha = 0.18f) else glassTile,
                        border = BorderStroke(if (selected) 2.dp else 1.dp, if (selected) appAccentLight else glassBorder)
                    ) {
                        Text(
                            text = cur,
                            modifier = Modifier.padding(vertical = 12.dp).fillMaxWidth(),
                            color = if (selected) appAccentLight else appTextSecondary,
                            fontSize = 14.sp,
                            fontFamily = SubExo2,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
            Spacer(modifier = Modifier.height(14.dp))
        }

        // ── Subscription duration selector ──────────────────────────────────────
        if (tierId != "free") {
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = pick(language, "Billing period", "Период оплаты", "计费周期"),
                color = appTextSecondary, fontSize = 13.sp, fontFamily = SubExo2, fontWeight = FontWeight.SemiBold
            )
            Spacer(modifier = Modifier.height(8.dp))

            SUB_DURATIONS.forEach { dur ->
                val sel = dur.months == selectedMonths
                val total = durationTotal(priceUsd, dur)
                val perMonth = durationPerMonth(priceUsd, dur)

                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { selectedMonths = dur.months },
                    shape = RoundedCornerShape(16.dp),
                    color = if (sel) appAccentLight.copy(alpha = if (dark) 0.2f else 0.14f) else glassTile,
                    border = BorderStroke(if (sel) 2.dp else 1.dp, if (sel) appAccentLight else glassBorder)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Plan selector dot
                        Box(
                            modifier = Modifier
                                .size(20.dp)
                                .clip(CircleShape)
                                .border(BorderStroke(2.dp, if (sel) appAccentLight else glassBorder), CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            if (sel) {
                                Box(Modifier.size(10.dp).clip(CircleShape).background(appAccentLight))
                            }
                        }
                        Spacer(modifier = Modifier.width(14.dp))
                        // Left: period label, savings badge, per-month equivalent.
                        // weight(1f) + ellipsize so a long label never pushes the price off-screen.
                        Column(modifier = Modifier.weight(1f)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    text = dur.label(language),
                                    color = appTextPrimary, fontSize = if (isSmallWidth) 13.sp else 15.sp,
                                    fontFamily = SubExo2, fontWeight = FontWeight.SemiBold,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1
                                )
                                val savePct = durationSavePct(priceUsd, dur)
                                // The savings badge is drawn only when durationSavePct reports a
                                // positive percentage.
                                if (savePct > 0) {
                                    Spacer(modifier = Modifier.width(8.dp))
                                    Text(
                                        text = pick(language, "−$savePct%", "−$savePct%", "省 $savePct%"),
                                        modifier = Modifier
                                            .background(appGreen.copy(alpha = 0.12f), RoundedCornerShape(999.dp))
                                            .padding(horizontal = 8.dp, vertical = 3.dp),
                                        color = appGreen, fontSize = 10.sp, fontFamily = SubExo2, fontWeight = FontWeight.Bold
                                    )
                                }
                                // The BEST badge is tied to the 12-month period regardless of the
                                // computed saving.
                                if (dur.months == 12) {
                                    Spacer(modifier = Modifier.width(6.dp))
                                    Text(
                                        text = pick(language, "BEST", "ВЫГОДА", "最优"),
                                        modifier = Modifier
                                            .background(appGreen, RoundedCornerShape(999.dp))
                                            .padding(horizontal = 7.dp, vertical = 3.dp),
                                        color = Color.White, fontSize = 9.sp, fontFamily = SubExo2, fontWeight = FontWeight.Bold
                                    )
                                }
                            }
                            Spacer(modifier = Modifier.height(2.dp))
                            Text(
                                text = pick(
                                    language,
                                    "${formatUsd(perMonth)}/mo · billed once",
                                    "${formatUsd(perMonth)}/мес · разовый платёж",
                                    "${formatUsd(perMonth)}/月 · 一次性支付"
                                ),
                                color = appTextMuted, fontSize = 11.sp, fontFamily = SubExo2
                            )
                        }
                        // Right: total charge.
                        Text(
                            text = chargeLabel(total),
                            color = if (sel) appAccentLight else appTextSecondary,
                            fontSize = if (isSmallWidth) 13.sp else 16.sp, fontFamily = SubOrbitron, fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.End
                        )
                    }
                }
                Spacer(modifier = Modifier.height(8.dp))
            }
        }

        // ── Payment controls ────────────────────────────────────────────────────
        if (tierId != "free") {
            // This falls back to the first entry, 1 month, if selectedMonths ever matches no
            // listed duration.
            val duration = SUB_DURATIONS.firstOrNull { it.months == selectedMonths } ?: SUB_DURATIONS.first()
            val total = durationTotal(priceUsd, duration)
            val perMonth = durationPerMonth(priceUsd, duration)

            if (BuildConfig.EXTERNAL_PAYMENTS) {
                Text(
                    text = pick(language, "Pay with", "Способ оплаты", "支付方式"),
                    color = appTextMuted, fontSize = 13.sp, fontFamily = SubExo2, fontWeight = FontWeight.SemiBold
                )
                Spacer(modifier = Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    listOf(
                        "crypto" to pick(language, "Crypto", "Крипта", "加密货币"),
                        "card" to pick(language, "Card (RU)", "Карта (РФ)", "银行卡")
                    ).forEach { (method, label) ->
                        val selected = method == paymentMethod
                        Surface(
                            modifier = Modifier
                                .weight(1f)
                                .clickable { paymentMethod = method },
                            shape = RoundedCornerShape(14.dp),
                            color = if (selected) appAccentLight.copy(alpha = 0.18f) else glassBg,
                            border = BorderStroke(if (selected) 2.dp else 1.dp, if (selected) appAccentLight else glassBorder)
                        ) {
                            Text(
                                text = label,
                                modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                                color = if (selected) appAccentLight else appTextPrimary,
                                fontSize = 14.sp,
                                fontFamily = SubExo2,
                                fontWeight = FontWeight.SemiBold,
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                }
                Spacer(modifier = Modifier.height(16.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = pick(
                            language,
                            "${formatUsd(perMonth)}/mo · billed once",
                            "${formatUsd(perMonth)}/мес · разовый платёж",
                            "${formatUsd(perMonth)}/月 · 一次性支付"
                        ),
                        modifier = Modifier.weight(1f),
                        color = appTextMuted, fontSize = 13.sp, fontFamily = SubExo2, fontWeight = FontWeight.Medium
                    )
                    Text(
                        text = chargeLabel(total),
                        color = appTextPrimary, fontSize = if (isSmallWidth) 16.sp else 20.sp,
                        fontFamily = SubOrbitron, fontWeight = FontWeight.Bold
                    )
                }
                Spacer(modifier = Modifier.height(12.dp))
                // The token is read once while the section stays composed, so a token saved
                // afterwards is not picked up until this leaves and re-enters composition.
                val authJwt = remember { SecurePrefs.getAuthJwt(context) }
                Button(
                    onClick = {
                        scope.launch {
                            paying = true
                            payMessage = null
                            payOk = false
                            try {
                                // checkout returns null on success and an error text otherwise. On
                                // success payOk is set but no message is, so nothing prints below
                                // the button.
                                val err = PaymentManager.checkout(context, authJwt, paymentMethod, selectedMonths)
                                if (err == null) payOk = true else payMessage = err
                            } catch (_: Throwable) {
                                payMessage = pick(language, "Subscription payment failed.", "Ошибка оплаты подписки.", "订阅支付失败。")
                            } finally {
                                paying = false
                            }
                        }
                    },
                    enabled = !paying,
                    modifier = Modifier.fillMaxWidth().height(54.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = appAccentLight, contentColor = Color.White)
                ) {
                    Text(
                        text = if (paying) pick(language, "Processing…", "Оплата…", "处理中…")
                               else pick(language, "Subscribe · ${chargeLabel(total)}", "Оформить · ${chargeLabel(total)}", "订阅 · ${chargeLabel(total)}"),
                        fontSize = 16.sp, fontFamily = SubExo2, fontWeight = FontWeight.Bold
                    )
                }
            } else {
                // Wallet card: tap to connect while no wallet is linked.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = !connecting && walletAddr == null) {
                            scope.launch {
                                connecting = true
                                connectError = null
                                try {
                                    WalletManager.connect()
                                } catch (e: Exception) {
                                    // An exception with no message clears the error line instead
                                    // of showing text.
                                    connectError = e.message
                                } finally {
                                    connecting = false
                                }
                            }
                        },
                    shape = RoundedCornerShape(18.dp),
                    color = glassBg,
                    border = BorderStroke(1.dp, glassBorder)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        val addr = walletAddr
                        Text(
                            text = when {
                                // For example, a 44-character address shows as its first and last
                                // 6 characters, or 4 and 4 on narrow screens.
                                addr != null -> if (isSmallWidth) "${addr.take(4)}…${addr.takeLast(4)}" else "${addr.take(6)}…${addr.takeLast(6)}"
                                connecting -> pick(language, "Connecting…", "Подключение…", "连接中…")
                                else -> pick(language, "Connect wallet", "Подключить кошелёк", "连接钱包")
                            },
                            color = appTextPrimary, fontSize = 14.sp, fontFamily = SubExo2, fontWeight = FontWeight.SemiBold
                        )
                    }
                }
                connectError?.let { err ->
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = err,
                        color = appAmber, fontSize = 12.sp, fontFamily = SubExo2, fontWeight = FontWeight.Medium
                    )
                }
                Spacer(modifier = Modifier.height(16.dp))

                val bal = balances
                // This uses only the rate from the balance fetch, not the solUsdRate quote. With
                // no such rate, solToPay is 0, and a SOL payment then counts as insufficient
                // below.
                val solToPay = if (bal != null && bal.solUsd > 0.0) total / bal.solUsd else 0.0
                if (walletAddr != null) {
                    Spacer(modifier = Modifier.height(10.dp))
                    // The retry hint appears only when loading has finished without any balances,
                    // cached or live.
                    val retryable = bal == null && !balanceLoading
                    val balanceText = when {
                        bal == null && balanceLoading -> pick(language, "Balance: loading…", "Баланс: загрузка…", "余额：加载中…")
                        bal == null -> pick(language, "Balance unavailable — tap to retry", "Баланс недоступен — нажмите, чтобы обновить", "余额不可用 — 点按重试")
                        currency == "USDC" -> "USDC: " + "%.2f".format(bal.usdc)
                        solToPay > 0.0 -> pick(
                            language,
                            "SOL: " + "%.4f".format(bal.sol) + " · pay ≈ " + "%.4f".format(solToPay) + " SOL",
                            "SOL: " + "%.4f".format(bal.sol) + " · к оплате ≈ " + "%.4f".format(solToPay) + " SOL",
                            "SOL: " + "%.4f".format(bal.sol) + " · 支付 ≈ " + "%.4f".format(solToPay) + " SOL"
                        )
                        else -> "SOL: " + "%.4f".format(bal.sol)
                    }
                    Text(
                        text = balanceText,
                        modifier = if (retryable) Modifier.clickable { balanceRefreshKey++ } else Modifier,
                        color = if (retryable) appAmber else appTextMuted,
                        fontSize = 12.sp, fontFamily = SubExo2, fontWeight = FontWeight.Medium
                    )
                }
                // Short on the token itself, or on SOL for the network fee.
                val insufficient = if (bal != null) {
                    if (currency == "USDC") {
                        // The 1e-6 slack absorbs floating-point error in the USDC comparison.
                        // 0.003 SOL must also remain for the network fee. For example, a total of
                        // 14.0 needs usdc ≥ 14.0 (within 1e-6) and sol ≥ 0.003.
                        bal.usdc + 1e-6 < total || bal.sol < 0.003
                    } else {
                        // The SOL path needs the converted amount plus the 0.003 fee reserve. For
                        // example, a total of 5.0 at 100.0 USD/SOL gives solToPay = 0.05, so sol
                        // must be at least 0.053.
                        solToPay <= 0.0 || bal.sol + 1e-9 < solToPay + 0.003
                    }
                } else false
                if (insufficient) {
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        text = if (currency == "USDC" && bal != null && bal.usdc + 1e-6 >= total && bal.sol < 0.003)
                            pick(language, "Not enough SOL for the network fee", "Недостаточно SOL на комиссию сети", "SOL 不足以支付网络费")
                        else pick(language, "Insufficient balance", "Недостаточно средств", "余额不足"),
                        color = appAmber, fontSize = 12.sp, fontFamily = SubExo2, fontWeight = FontWeight.SemiBold
                    )
                }
                Spacer(modifier = Modifier.height(16.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = pick(
                            language,
                            "${formatUsd(perMonth)}/mo · billed once",
                            "${formatUsd(perMonth)}/мес · разовый платёж",
                            "${formatUsd(perMonth)}/月 · 一次性支付"
                        ),
                        modifier = Modifier.weight(1f),
                        color = appTextMuted, fontSize = 13.sp, fontFamily = SubExo2, fontWeight = FontWeight.Medium
                    )
                    Text(
                        text = chargeLabel(total),
                        color = appTextPrimary, fontSize = if (isSmallWidth) 16.sp else 20.sp,
                        fontFamily = SubOrbitron, fontWeight = FontWeight.Bold
                    )
                }
                Spacer(modifier = Modifier.height(12.dp))
                // Paying is blocked while a payment or firewall review is in flight, so a second
                // transfer cannot start.
                val canPay = walletAddr != null && !paying && !confirming && !insufficient
                Button(
                    onClick = {
                        scope.launch {
                            paying = true
                            payMessage = null
                            payOk = false
                            try {
                                // total is the USD amount for the selected period. The trailing
                                // lambda decides whether the inspected transfer may proceed: true
                                // signs it, false declines.
                                val err = PaymentManager.pay(context, currency, selectedMonths, total) { inspect ->
                                    // Hold the transfer until the user has reviewed the firewall verdict.
                                    if (!firewallEnabled) {
                                        // With the firewall off, the transfer is approved without
                                        // showing any dialog.
                                        true
                                    } else {
                                        val deferred = CompletableDeferred<Boolean>()
                                        // The dialog below is shown only while both
                                        // pendingDeferred and inspectResult are non-null and the
                                        // deferred is not completed. Both are assigned before
                                        // awaiting so the dialog can appear.
                                        pendingDeferred = deferred
                                        inspectResult = inspect
                                        confirming = true
                                        // The payment coroutine stays suspended here until the
                                        // review dialog completes the deferred with true (sign) or
                                        // false (decline). If the composition leaves, the scope is
                                        // cancelled, the await throws, and the finally block below
                                        // clears the dialog state.
                                        val go = deferred.await()
                                        confirming = false
                                        go
                                    }
                                }
                                // pay returns null on success or an error string to show as-is.
                                if (err == null) {
                                    payOk = true
                                    payMessage = pick(language, "Subscription active.", "Подписка активна.", "订阅已激活。")
                                } else {
                                    payMessage = err
                                }
                            } catch (_: Throwable) {
                                payMessage = pick(language, "Subscription payment failed.", "Ошибка оплаты подписки.", "订阅支付失败。")
                            } finally {
                                // This reset runs on success, error and cancellation alike, so a
                                // failed or abandoned payment never leaves the review dialog or
                                // the "Confirming…" label showing.
                                paying = false
                                confirming = false
                                inspectResult = null
                                pendingDeferred = null
                            }
                        }
                    },
                    enabled = canPay,
                    modifier = Modifier.fillMaxWidth().height(54.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = appAccentLight, contentColor = Color.White)
                ) {
                    // The lock icon appears only next to the ready-to-subscribe label.
                    if (!paying && !confirming && walletAddr != null) {
                        Icon(Icons.Default.Lock, contentDescription = null, modifier = Modifier.size(16.dp))
                        Spacer(modifier = Modifier.width(8.dp))
                    }
                    Text(
                        text = when {
                            paying -> pick(language, "Processing…", "Оплата…", "处理中…")
                            confirming -> pick(language, "Confirming…", "Подтверждение…", "确认中…")
                            walletAddr == null -> pick(language, "Connect wallet first", "Сначала подключите кошелёк", "请先连接钱包")
                            insufficient -> pick(language, "Insufficient balance", "Недостаточно средств", "余额不足")
                            else -> pick(language, "Subscribe · ${chargeLabel(total)}", "Оформить · ${chargeLabel(total)}", "订阅 · ${chargeLabel(total)}")
                        },
                        fontSize = 16.sp, fontFamily = SubExo2, fontWeight = FontWeight.Bold
                    )
                }
            }
            payMessage?.let { msg ->
                Spacer(modifier = Modifier.height(10.dp))
                Text(
                    text = msg,
                    color = if (payOk) appAccentLight else appAmber,
                    fontSize = 13.sp, fontFamily = SubExo2, fontWeight = FontWeight.SemiBold
                )
            }
        }
    }

    // Transaction firewall review; completing the deferred resumes the pending payment.
    val inspectForDialog = inspectResult
    val deferredForDialog = pendingDeferred
    // The isCompleted check keeps the dialog hidden in the window after a button completes the
    // deferred but before the state reset has recomposed. A second tap therefore cannot reach an
    // already-completed deferred.
    if (inspectForDialog != null && deferredForDialog != null && !deferredForDialog.isCompleted) {
        ShieldTxReviewDialog(
            language,
            inspectForDialog,
            {
                // The deferred is completed first so the payment resumes with the user's answer.
                // Clearing the two state values then removes the dialog.
                deferredForDialog.complete(true)
                inspectResult = null
                pendingDeferred = null
            },
            {
                deferredForDialog.complete(false)
                inspectResult = null
                pendingDeferred = null
            }
        )
    }
}
