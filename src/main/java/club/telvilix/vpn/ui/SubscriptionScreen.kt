/*
 * Renders the subscription page: a two-tier comparison table, a billing-period list priced from a
 * fixed USD table, and payment controls that follow one of two build-time paths. With
 * BuildConfig.EXTERNAL_PAYMENTS set, Subscribe hands the chosen method and months to
 * PaymentManager.checkout. Otherwise the user connects a Solana wallet, picks USDC or SOL, sees
 * balances painted from BalanceCache and then refreshed live, and pays through paySubscription.
 * paySubscription receives SubscriptionSection's own Compose state holders. Any inspection result
 * and CompletableDeferred placed in those holders make ShieldTxReviewDialog appear, and its
 * buttons complete the deferred so the payment can go on.
 */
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import club.telvilix.vpn.BuildConfig
import club.telvilix.vpn.data.SecurePrefs
import club.telvilix.vpn.data.ShieldClient
import club.telvilix.vpn.data.ShieldClient.Verdict
import club.telvilix.vpn.data.SubscriptionManager
import club.telvilix.vpn.data.VpnPrefs
import club.telvilix.vpn.wallet.BalanceCache
import club.telvilix.vpn.wallet.PaymentManager
import club.telvilix.vpn.wallet.SubscriptionGate
import club.telvilix.vpn.wallet.WalletManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch

/**
 * Font families used throughout this file. SubExo2 is internal, so it is visible across the
 * module.
 */
private val SubOrbitron = appOrbitronFamily
internal val SubExo2 = appExo2Family

/**
 * Price of the free tier. With 0, durationTotal returns 0 for every period, and durationSavePct
 * returns 0 because its base is 0.
 */
private const val FREE_PRICE = 0
/**
 * Monthly USD price of the paid tier and also the key into SUB_PRICE. If this value has no
 * matching SUB_PRICE entry, durationTotal falls back to price × months with no discount. The
 * table's "$5/mo" text and chargeCents do not read this constant.
 */
internal const val MONTHLY_USD = 5

// ── Tier definitions ──
private val SUB_TIERS = listOf(
    SubTier(
        id = "free",
        name = { pick(it, "Free", "Бесплатно", "免费") },
        priceUsd = FREE_PRICE,
        perks = { l ->
            listOf(
                pick(l, "1 server (DE-FRA)", "1 сервер (DE-FRA)", "1 个服务器"),
                pick(l, "Up to 10 Mbit", "До 10 Мбит", "最高 10 Mbit"),
            )
        },
    ),
    SubTier(
        id = "basic",
        name = { pick(it, "Premium", "Премиум", "高级") },
        priceUsd = MONTHLY_USD,
        perks = { l ->
            listOf(
                pick(l, "All servers", "Все серверы", "全部服务器"),
                pick(l, "Full speed", "Полная скорость", "全速"),
                pick(l, "Shield protection", "Защита Shield", "Shield 防护"),
            )
        },
    ),
)

// ── Feature comparison rows ──
private fun txt(en: String, ru: String, zh: String): TableCell.TextCell =
    TableCell.TextCell { pick(it, en, ru, zh) }

/**
 * Rows render in this order, and odd-indexed rows get a zebra tint. Each row holds exactly one
 * free cell and one basic cell, matching the two value columns SubComparisonTable draws. Text
 * cells are lambdas over the language, so switching language relabels the table on the next
 * composition.
 */
private val SUB_FEATURE_ROWS: List<FeatureRow> = listOf(
    FeatureRow(label = { pick(it, "Locations", "Локации", "节点") }, free = txt("1", "1", "1"), basic = txt("10", "10", "10")),
    FeatureRow(label = { pick(it, "Speed", "Скорость", "速度") }, free = txt("Up to 10 Mbit", "До 10 Мбит", "最高 10 Mbit"), basic = txt("Full", "Полная", "全速")),
    FeatureRow(label = { pick(it, "Traffic/mo", "Трафик/мес", "流量/月") }, free = txt("30 GB", "30 ГБ", "30 GB"), basic = txt("500 GB", "500 ГБ", "500 GB")),
    FeatureRow(
        label = { pick(it, "Shield (scam protection)", "Shield (защита от скама)", "Shield (防诈骗)") },
        free = TableCell.BoolCell(false),
        basic = TableCell.BoolCell(true),
    ),
    FeatureRow(label = { pick(it, "Price", "Цена", "价格") }, free = txt("Free", "Бесплатно", "免费"), basic = txt("\$5/mo", "\$5/мес", "\$5/月")),
)

// ── Subscription durations ──
/**
 * The `discountPct` values repeat the percentages derived from SUB_PRICE, so a price change needs
 * both updated.
 */
internal val SUB_DURATIONS = listOf(
    SubDuration(months = 1, discountPct = 0, label = { pick(it, "1 month", "1 месяц", "1 个月") }),
    SubDuration(months = 3, discountPct = 7, label = { pick(it, "3 months", "3 месяца", "3 个月") }),
    SubDuration(months = 6, discountPct = 10, label = { pick(it, "6 months", "6 месяцев", "6 个月") }),
    SubDuration(months = 12, discountPct = 17, label = { pick(it, "12 months", "12 месяцев", "12 个月") }),
)

/** Total USD price per duration in months, keyed by the tier's monthly price. */
private val SUB_PRICE: Map<Int, Map<Int, Int>> = mapOf(
    MONTHLY_USD to mapOf(1 to 5, 3 to 14, 6 to 27, 12 to 50),
)

// ── Pure pricing helpers ──

internal fun durationTotal(perMonthUsd: Int, d: SubDuration): Double =
    (SUB_PRICE[perMonthUsd]?.get(d.months) ?: (perMonthUsd * d.months)).toDouble()

/**
 * Savings come from the price table, not from the `discountPct` field: 3 months at $5 is 1 − 14/15 ≈
 * 6.7%, rounded to 7; 12 months is 1 − 50/60 ≈ 16.7%, rounded to 17.
 */
private fun durationSavePct(perMonthUsd: Int, d: SubDuration): Int {
    // base is the undiscounted price, monthly rate × months. A zero base (the free tier, or a
    // zero-month duration) returns 0 instead of dividing by zero, so no savings badge appears.
    val base = perMonthUsd.toDouble() * d.months
    // Example for 6 months at $5: base is 30 and the table total is 27, so 1 − 27/30 = 0.10, which
    // rounds to 10. A 1-month period gives 1 − 5/5 = 0, so its tile shows no badge.
    return if (base <= 0.0) 0 else Math.round((1 - durationTotal(perMonthUsd, d) / base) * 100.0).toInt()
}

/**
 * durationTotal looks up SUB_PRICE first and otherwise uses price × months. This helper divides
 * that total by months and returns 0 for zero months. Example: 14/3 ≈ 4.667 shows as "$4.67"
 * through formatUsd, 27/6 = 4.5 shows as "$4.50", and 50/12 ≈ 4.167 shows as "$4.17".
 */
private fun durationPerMonth(perMonthUsd: Int, d: SubDuration): Double =
    if (d.months == 0) 0.0 else durationTotal(perMonthUsd, d) / d.months

/** Price label: "$" plus an integer when whole, else 2 decimals. */
internal fun formatUsd(amount: Double): String {
    // Rounds to cents first with Math.rint, so the whole-number test below sees the rounded value.
    // 13.9 stays 13.9 and prints "$13.90", 5.0 prints "$5", and 4.9999 becomes 5.0 and prints
    // "$5".
    val r = Math.rint(amount * 100) / 100.0
    // The remainder test chooses between an integer form and two decimals. String.format with no
    // locale argument uses the device's default locale, so the decimal separator follows that
    // locale.
    return if (r % 1.0 == 0.0) "\$${r.toInt()}" else "\$${String.format("%.2f", r)}"
}

/** Amount: integer when whole, else 2 decimals (no "$" prefix). */
private fun formatAmt(amount: Double): String {
    // Uses the same cent rounding and whole-number test as formatUsd, without the "$" prefix: 2.5
    // gives "2.50" and 3.0 gives "3".
    val r = Math.rint(amount * 100) / 100.0
    return if (r % 1.0 == 0.0) "${r.toInt()}" else String.format("%.2f", r)
}

/**
 * Full-screen wrapper: a background layer under a scrolling column that holds the header and
 * SubscriptionSection. The header's onSettingsClick slot calls onBack. statusBarsPadding insets
 * the column by the status bar height so the header is not drawn under it.
 */
@Composable
fun SubscriptionScreen(onBack: () -> Unit = {}) {
    val lang = LocalAppLanguage.current
    val dark = AppColors.isDark

    // Box stacks its children, so AuroraBackground draws first and the column that follows sits on
    // top of it.
    Box(modifier = Modifier.fillMaxSize()) {
        AuroraBackground(
            if (dark) "night" else "day",
            "cabinet",
        )

        // The whole page scrolls as one column. rememberScrollState keeps the offset across
        // recompositions, for example while balances load or the selected period changes.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, end = 20.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            PrismHeader(
                title = pick(lang, "Subscription", "Подписка", "订阅"),
                accent = appTextPrimary,
                actionTint = appTextPrimary,
                onSettingsClick = onBack,
            )
            Spacer(Modifier.height(4.dp))
            SubscriptionSection()
            Spacer(Modifier.height(20.dp))
        }
    }
}

// ─── Subscription payment section ─────────────────────────────────────────────
// Plan comparison, billing period picker and the payment controls (wallet card,
// balance readout and Subscribe button).

@Composable
fun SubscriptionSection() {
    // The section is built entirely from local Compose state: selections (tier, months, currency,
    // payment method), payment progress flags, balances, and the firewall review pair. Every
    // composition pass reads this state, so tapping a tile or finishing a fetch updates prices,
    // balance text and the button label together.
    val language = LocalAppLanguage.current
    val scope = rememberCoroutineScope()
    val dark = AppColors.isDark
    // Widths under 360dp switch to shorter wallet addresses and smaller label and price fonts
    // further down.
    val screenWidthDp = LocalConfiguration.current.screenWidthDp
    val isSmallWidth = screenWidthDp < 360
    // Glass colours depend on the theme. glassBg backs the wallet card and payment-method tiles,
    // glassTile backs the plan, currency and period tiles, and glassBorder outlines unselected
    // tiles.
    val glassBg = if (dark) appSurface1.copy(alpha = 0.68f) else Color.White.copy(alpha = 0.84f)
    val glassTile = if (dark) appSurface2.copy(alpha = 0.78f) else Color(0xFFF3F9FD).copy(alpha = 0.96f)
    val glassBorder = appBorder.copy(alpha = if (dark) 0.42f else 0.28f)

    // Observe wallet address from StateFlow.
    val walletAddr by WalletManager.addressFlow.collectAsState()
    // connecting disables the wallet card while WalletManager.connect runs. connectError holds the
    // message of a failed attempt and is cleared when the next attempt starts.
    var connecting by remember { mutableStateOf(false) }
    var connectError by remember { mutableStateOf<String?>(null) }

    // The paid tier is preselected, so the period list and payment controls show the first time
    // the section opens.
    var tierId by remember { mutableStateOf("basic") }
    // Some values are kept as MutableState holders and also delegated to local vars. The vars are
    // read and written in this composable, while the holders themselves go to paySubscription, so
    // both sides see one shared value.
    val selectedMonthsState = remember { mutableStateOf(1) }
    var selectedMonths by selectedMonthsState
    // Which token the subscription is paid in. Defaults to USDC.
    val currencyState = remember { mutableStateOf("USDC") }
    var currency by currencyState
    // "crypto" | "card" — which payment rail the user picks before Subscribe.
    var paymentMethod by remember { mutableStateOf("crypto") }
    // paying and confirming drive the wallet-path button's label and enabled flag. payMessage with
    // payOk sets the colour of the result text: accent when payOk is true, amber otherwise.
    val payingState = remember { mutableStateOf(false) }
    var paying by payingState
    val confirmingState = remember { mutableStateOf(false) }
    var confirming by confirmingState
    val payMessageState = remember { mutableStateOf<String?>(null) }
    var payMessage by payMessageState
    val payOkState = remember { mutableStateOf(false) }
    var payOk by payOkState
    // balances stays null while nothing is known for the current wallet. balanceLoading separates
    // the "loading" text from the "unavailable, tap to retry" text in the balance line.
    var balances by remember { mutableStateOf<PaymentManager.Balances?>(null) }
    var balanceLoading by remember { mutableStateOf(false) }
    // Bumped by tapping the "balance unavailable" hint; part of the balance
    // LaunchedEffect's keys so incrementing it re-runs the fetch.
    var balanceRefreshKey by remember { mutableStateOf(0) }
    // Live SOL/USD rate, used as a fallback when the balance fetch has no rate.
    var solUsdRate by remember { mutableStateOf<Double?>(null) }

    // This context is used for preferences, balance and entitlement caches, and the payment calls.
    val context = LocalContext.current

    // Runs once when the section enters composition. A null quote leaves solUsdRate null, and
    // chargeLabel then shows USD for SOL too unless the balance fetch supplies a rate.
    LaunchedEffect(Unit) {
        solUsdRate = PaymentManager.solUsdQuick()
    }

    // Transaction firewall: a review dialog with the inspection verdict before the
    // subscription transfer is signed.
    val firewallEnabled = VpnPrefs.getShieldTransactionFirewallEnabled(context).collectAsState(initial = true)
    // inspectResult and pendingDeferred together describe a pending firewall review. The dialog at
    // the end of this function shows only while both are set and the deferred is still open.
    // firewallEnabled reads true until the preference Flow emits its first value.
    val inspectResultState = remember { mutableStateOf<ShieldClient.InspectResult?>(null) }
    var inspectResult by inspectResultState
    val pendingDeferredState = remember { mutableStateOf<CompletableDeferred<Boolean>?>(null) }
    var pendingDeferred by pendingDeferredState

    // Load balances whenever the wallet address changes or a retry is requested.
    LaunchedEffect(walletAddr, balanceRefreshKey) {
        // Copies the delegated state into a local so the null check below smart-casts it.
        val addr = walletAddr
        // With no wallet, balances are cleared and the entitlement refresh at the end of this
        // effect is skipped as well.
        if (addr == null) {
            balances = null
            balanceLoading = false
            return@LaunchedEffect
        }
        // Paint from cache instantly, then fetch live underneath.
        val cached = BalanceCache.load(context, addr)
        // Cached balances show at once without the loading text. With no cache, the line reads
        // "loading" until the live fetch in the child coroutine finishes.
        if (cached != null) {
            balances = cached
            balanceLoading = false
        } else {
            balances = null
            balanceLoading = true
        }
        // The live fetch runs in a child coroutine, so the entitlement refresh below runs
        // concurrently with it. A new wallet address or retry key cancels this effect, including
        // this child. A null live result keeps any cached values on screen. balanceLoading clears
        // either way, so with no cache the line becomes the tap-to-retry hint.
        launch {
            val live = PaymentManager.balances()
            if (live != null) {
                balances = live
                BalanceCache.save(context, addr, live)
            }
            balanceLoading = false
        }
        // Refresh the entitlement from the backend and cache it locally.
        val result = PaymentManager.status()
        // A null status leaves the stored entitlement untouched. SubscriptionGate receives the raw
        // active, tier and expiry fields. SubscriptionManager gets expireAt only when the result
        // is active, and 0 when it is not.
        if (result != null) {
            SubscriptionGate.setEntitlement(context, result.active, result.tier, result.expireAt)
            val exp = if (result.active) result.expireAt else 0L
            SubscriptionManager.setExpireAt(context, exp, source = "solana")
        }
    }

    // Layout order: intro text, comparison table, then either the free-plan note or the currency
    // row, period list and payment controls.
    Column(modifier = Modifier.fillMaxWidth()) {
        // The intro line follows the same build flag that selects the payment path further down.
        Text(
            text = if (BuildConfig.EXTERNAL_PAYMENTS) {
                pick(language, "Choose a plan — pay with crypto or card.", "Выберите план — оплата криптой или картой.", "选择套餐 — 加密货币或银行卡支付。")
            } else {
                pick(language, "Pay on-chain with your Solana wallet.", "Оплата ончейн вашим Solana-кошельком.", "用您的 Solana 钱包链上支付。")
            },
            color = appTextSecondary, fontSize = 13.sp, fontFamily = SubExo2, fontWeight = FontWeight.Medium
        )
        Spacer(modifier = Modifier.height(14.dp))
        // The table both displays the tiers and updates tierId when a tier header is tapped. Every
        // block below reads tierId on the next composition.
        SubComparisonTable(tierId, { tierId = it }, dark, glassTile, glassBorder)
        Spacer(modifier = Modifier.height(16.dp))

        // An unknown tierId gives a price of 0, which makes every period total and per-month value
        // 0.
        val tier = SUB_TIERS.find { it.id == tierId }
        val priceUsd = tier?.priceUsd ?: 0
        // Prefer the rate from the balance fetch; fall back to the quick quote.
        val solBalanceUsd = balances?.solUsd?.takeIf { it > 0 } ?: solUsdRate?.takeIf { it > 0 }

        // Discounted charge in cents, keyed by the plan's USD price.
        val chargeCents = mapOf(5.0 to 490, 14.0 to 1390, 27.0 to 2590, 50.0 to 4900)
        // Formats a plan total for display. For card payments it shows the discounted cents from
        // chargeCents when the total is one of its Double keys; these match exactly because
        // durationTotal returns whole numbers (5, 14, 27, 50). For SOL it shows total ÷ SOL/USD
        // rate to four decimals; otherwise formatUsd(total). Example: 14.0 by card gives "$13.90",
        // and in SOL at a rate of 140 gives "≈ 0.1000 SOL". The remember key is only
        // solBalanceUsd, but paymentMethod and currency are read through their state delegates on
        // each call.
        val chargeLabel: (Double) -> String = remember(solBalanceUsd) {
            { amount: Double ->
                val cents = chargeCents[amount]
                when {
                    paymentMethod == "card" && cents != null -> formatUsd(cents / 100.0)
                    currency == "SOL" && solBalanceUsd != null -> "≈ ${"%.4f".format(amount / solBalanceUsd)} SOL"
                    else -> formatUsd(amount)
                }
            }
        }

        // The free tier shows only this note; every block below is guarded by tierId != "free".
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
            // The currency picker exists only on the wallet path. On the external path currency
            // stays at its USDC default and a payment-method picker is shown instead.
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
                // Tapping a tile sets currency. That changes chargeLabel's SOL branch, the balance
                // line, and the insufficient-funds check below.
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
            // Period list: one tile per SUB_DURATIONS entry, each with its savings badge,
            // per-month equivalent and total. Tapping a tile sets selectedMonths, which the
            // payment controls and paySubscription read.
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = pick(language, "Billing period", "Период оплаты", "计费周期"),
                color = appTextSecondary, fontSize = 13.sp, fontFamily = SubExo2, fontWeight = FontWeight.SemiBold
            )
            Spacer(modifier = Modifier.height(8.dp))

            // Selection is matched by months, so two SUB_DURATIONS entries with the same month
            // count would both appear selected.
            SUB_DURATIONS.forEach { dur ->
                val sel = dur.months == selectedMonths
                // At $5 per month the totals are 5, 14, 27 and 50 for 1, 3, 6 and 12 months. The
                // per-month values are 5, about 4.67, 4.5 and about 4.17.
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
                            // Only the selected tile gets the filled inner dot; the others show
                            // just the outlined ring.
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
                                // The badge percent comes from the price table, not from
                                // discountPct. The 1-month tile yields 0 and shows no badge; 3, 6
                                // and 12 months give 7, 10 and 17 at $5.
                                val savePct = durationSavePct(priceUsd, dur)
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
                                // The BEST badge is tied to the literal 12-month duration, not to
                                // whichever period has the largest saving.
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
                            // The per-month line always formats the SUB_PRICE-based value in USD,
                            // whatever the currency or payment method. Only the right-hand total
                            // goes through chargeLabel.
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
                // Spacing after each period tile, including the last one.
                Spacer(modifier = Modifier.height(8.dp))
            }
        }

        // ── Payment controls ────────────────────────────────────────────────────
        if (tierId != "free") {
            // Falls back to the first duration if selectedMonths matches none, so total and
            // perMonth are always defined for the controls below.
            val duration = SUB_DURATIONS.firstOrNull { it.months == selectedMonths } ?: SUB_DURATIONS.first()
            val total = durationTotal(priceUsd, duration)
            val perMonth = durationPerMonth(priceUsd, duration)

            // External path: payment-method tiles, a price row, and a Subscribe button that calls
            // checkout. There is no wallet, balance check or firewall review on this path.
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
                    // Tapping sets paymentMethod. Choosing "card" switches chargeLabel to the
                    // chargeCents amount, which updates both the price row and the button text.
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
                // The price row repeats the selected period's per-month text on the left and its
                // chargeLabel total on the right.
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
                // remember reads the token once, when this block first enters composition. It is
                // read again only after the block leaves and re-enters composition, for example
                // after switching away from the paid tier and back.
                val authJwt = remember { SecurePrefs.getAuthJwt(context) }
                // Clears the previous message and success flag, then calls checkout with the
                // current method and months. A null return counts as success and sets payOk
                // without any message text. A returned string becomes the amber message, and any
                // Throwable shows the generic failure text. paying resets in finally, so the
                // button re-enables on every outcome.
                Button(
                    onClick = {
                        scope.launch {
                            paying = true
                            payMessage = null
                            payOk = false
                            try {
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
                    // While paying, the label switches to a processing text. Otherwise it repeats
                    // the chargeLabel total.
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
                            // The card is clickable only while no wallet is linked and no connect
                            // is in flight. Tapping runs WalletManager.connect and shows any
                            // exception message below. Any change to addressFlow reruns the
                            // balance effect through its walletAddr key.
                            scope.launch {
                                connecting = true
                                connectError = null
                                try {
                                    WalletManager.connect()
                                } catch (e: Exception) {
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
                                // The address is shortened to its first and last 4 characters
                                // under 360dp, and to 6 and 6 otherwise. A 44-character address
                                // becomes 9 or 13 characters including the ellipsis.
                                addr != null -> if (isSmallWidth) "${addr.take(4)}…${addr.takeLast(4)}" else "${addr.take(6)}…${addr.takeLast(6)}"
                                connecting -> pick(language, "Connecting…", "Подключение…", "连接中…")
                                else -> pick(language, "Connect wallet", "Подключить кошелёк", "连接钱包")
                            },
                            color = appTextPrimary, fontSize = 14.sp, fontFamily = SubExo2, fontWeight = FontWeight.SemiBold
                        )
                    }
                }
                // The connect error stays visible until the next connect attempt clears it.
                connectError?.let { err ->
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = err,
                        color = appAmber, fontSize = 12.sp, fontFamily = SubExo2, fontWeight = FontWeight.Medium
                    )
                }
                Spacer(modifier = Modifier.height(16.dp))

                // solToPay converts the USD total to SOL using only the rate from the balance
                // fetch, not the quick quote. It is 0 with no balances or a zero rate. Example:
                // total 27 at a rate of 135 gives 0.2 SOL.
                val bal = balances
                val solToPay = if (bal != null && bal.solUsd > 0.0) total / bal.solUsd else 0.0
                if (walletAddr != null) {
                    Spacer(modifier = Modifier.height(10.dp))
                    // The line becomes tappable only when no balances are known and no fetch is
                    // running. Each tap bumps balanceRefreshKey, which restarts the balance
                    // LaunchedEffect.
                    val retryable = bal == null && !balanceLoading
                    // Cases are checked in order: loading; unavailable with retry; the USDC
                    // amount; the SOL amount with the amount due; the SOL amount alone when no
                    // rate is known.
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
                    // USDC is short if it falls below the total (a 1e-6 tolerance absorbs floating
                    // noise) or if SOL is under 0.003 for the fee. SOL needs solToPay plus 0.003:
                    // total 14 at rate 140 gives solToPay 0.1, so at least 0.103 SOL. A zero
                    // solToPay counts as short. Null balances give false, so a missing balance
                    // does not disable Subscribe.
                    if (currency == "USDC") {
                        bal.usdc + 1e-6 < total || bal.sol < 0.003
                    } else {
                        solToPay <= 0.0 || bal.sol + 1e-9 < solToPay + 0.003
                    }
                } else false
                if (insufficient) {
                    Spacer(modifier = Modifier.height(6.dp))
                    // The fee-specific text is shown only when USDC alone covers the total and SOL
                    // is the only shortfall. Every other case shows the general
                    // insufficient-balance text.
                    Text(
                        text = if (currency == "USDC" && bal != null && bal.usdc + 1e-6 >= total && bal.sol < 0.003)
                            pick(language, "Not enough SOL for the network fee", "Недостаточно SOL на комиссию сети", "SOL 不足以支付网络费")
                        else pick(language, "Insufficient balance", "Недостаточно средств", "余额不足"),
                        color = appAmber, fontSize = 12.sp, fontFamily = SubExo2, fontWeight = FontWeight.SemiBold
                    )
                }
                Spacer(modifier = Modifier.height(16.dp))
                // Same per-month and total row as on the external path, placed here just above the
                // Subscribe button.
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
                // Subscribe needs a linked wallet, no payment or confirmation in progress, and no
                // detected shortfall.
                val canPay = walletAddr != null && !paying && !confirming && !insufficient
                // Sets paying and clears any earlier message before calling paySubscription.
                // Whatever the outcome, finally resets paying and confirming and clears the
                // inspection result and deferred. The review dialog therefore closes when the
                // attempt ends, including after a thrown error.
                Button(
                    onClick = {
                        scope.launch {
                            paying = true
                            payMessage = null
                            payOk = false
                            try {
                                // total is the USD amount for the selected period. paySubscription
                                // holds the transfer for the firewall review dialog below, then
                                // grants the plan and imports its key.
                                paySubscription(
                                    total, currencyState, selectedMonthsState, firewallEnabled,
                                    inspectResultState, pendingDeferredState, language, context,
                                    payingState, payOkState, payMessageState, confirmingState,
                                )
                            } catch (_: Throwable) {
                                payMessage = pick(language, "Subscription payment failed.", "Ошибка оплаты подписки.", "订阅支付失败。")
                            } finally {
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
                    // The lock icon shows only in the ready state, not while paying, confirming,
                    // or without a wallet.
                    if (!paying && !confirming && walletAddr != null) {
                        Icon(Icons.Default.Lock, contentDescription = null, modifier = Modifier.size(16.dp))
                        Spacer(modifier = Modifier.width(8.dp))
                    }
                    // Label priority: processing, then confirming, then missing wallet, then
                    // insufficient balance, then the Subscribe text with its chargeLabel total.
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
            // Both payment paths share this message line. Its colour depends on payOk.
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
    // These locals capture the values read in this composition, so the callbacks complete the same
    // deferred the dialog was built for, even if state changes before the tap.
    val deferredForDialog = pendingDeferred
    // The isCompleted check hides the dialog once its deferred has been completed, even if the
    // state has not been cleared yet.
    if (inspectForDialog != null && deferredForDialog != null && !deferredForDialog.isCompleted) {
        ShieldTxReviewDialog(
            language,
            inspectForDialog,
            {
                // Completing with true lets the waiting payment go on. Clearing both values
                // removes the dialog on the next composition.
                deferredForDialog.complete(true)
                inspectResult = null
                pendingDeferred = null
            },
            {
                // Completing with false tells the waiting payment to stop. Dismissing the dialog
                // also lands here, because its onDismissRequest is this onCancel.
                deferredForDialog.complete(false)
                inspectResult = null
                pendingDeferred = null
            }
        )
    }
}

/**
 * Digital-grotesque comparison table.
 *
 * Columns: Feature | FREE | BASIC
 */
@Composable
private fun SubComparisonTable(
    selectedTier:  String,
    onSelect:      (String) -> Unit,
    isNight:       Boolean,
    surfaceColor:  Color,
    borderColor:   Color,
) {
    val lang  = LocalAppLanguage.current
    // Tint for the selected header column, slightly stronger at night.
    val selBg = appAccentLight.copy(alpha = if (isNight) 0.18f else 0.12f)

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape    = RoundedCornerShape(20.dp),
        color    = surfaceColor,
        border   = BorderStroke(1.dp, borderColor)
    ) {
        // Horizontal padding is left to the header row and the feature rows, so the zebra stripes
        // span the full card width.
        Column(modifier = Modifier.padding(horizontal = 0.dp, vertical = 8.dp)) {

            // ── Column headers: feature label | FREE | BASIC ────
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 0.dp),
                verticalAlignment = Alignment.Bottom
            ) {
                // Empty feature-label column → 1.25× wider than tier columns
                Spacer(Modifier.weight(1.25f))

                // Header columns iterate SUB_TIERS, while the feature rows hard-code free and
                // basic cells. The columns line up only while SUB_TIERS lists exactly those two
                // ids in that order. With two tiers, the label spacer takes 1.25/3.25 ≈ 38% of the
                // width.
                SUB_TIERS.forEach { tier ->
                    val isSelected = tier.id == selectedTier
                    // Tapping a header calls onSelect with the tier id. The selected header gets
                    // the tinted background, a 2dp accent border and accent text.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(12.dp))
                            .clickable { onSelect(tier.id) }
                            .background(if (isSelected) selBg else Color.Transparent)
                            .border(
                                BorderStroke(
                                    if (isSelected) 2.dp else 1.dp,
                                    if (isSelected) appAccentLight else borderColor
                                ),
                                RoundedCornerShape(12.dp)
                            )
                            .padding(horizontal = 4.dp, vertical = 10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Tier name only
                        Text(
                            text          = tier.name(lang),
                            color         = if (isSelected) appAccentLight else appTextSecondary,
                            fontSize      = 13.sp,
                            fontWeight    = FontWeight.Bold,
                            fontFamily    = SubOrbitron,
                            textAlign     = TextAlign.Center
                        )
                    }
                }
            }

            // ── Gap ──────────────────────────────────────────────
            Spacer(Modifier.height(6.dp))

            // ── Feature rows — zebra striping ────────────────────
            SUB_FEATURE_ROWS.forEachIndexed { idx, row ->
                val zebraAlpha = if (idx % 2 == 1) 0.03f else 0f
                // Odd-indexed rows (the second and fourth) get a 3% white tint at night or 3%
                // black by day. Even rows stay transparent.
                val rowBg = if (zebraAlpha > 0f)
                    (if (isNight) Color.White else Color.Black).copy(alpha = zebraAlpha)
                else Color.Transparent

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(rowBg)
                        .padding(horizontal = 12.dp, vertical = 9.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Feature label — wider (1.25×)
                    Text(
                        text       = row.label(lang),
                        modifier   = Modifier.weight(1.25f),
                        color      = appTextSecondary,
                        fontSize   = 12.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = SubExo2,
                        overflow   = TextOverflow.Ellipsis,
                        maxLines   = 2
                    )

                    // Cell for FREE and BASIC only
                    listOf("free" to row.free, "basic" to row.basic).forEach { (tierId, cell) ->
                        val isSelected = tierId == selectedTier
                        // Each cell is highlighted when its column's tier id equals selectedTier,
                        // giving the selected column accent text through SubTableCell.
                        Box(
                            modifier        = Modifier.weight(1f),
                            contentAlignment = Alignment.Center
                        ) {
                            SubTableCell(cell, isSelected, lang)
                        }
                    }
                }
            }
        }
    }
}

// Renders one cell of the plan comparison table: a check/cross mark for boolean cells,
// localized text for text cells (accented when the cell belongs to the highlighted column).
@Composable
private fun SubTableCell(cell: TableCell, highlighted: Boolean, language: AppLanguage) {
    // Boolean cells ignore the highlight and show a green check or a muted cross. Text cells turn
    // accent and bold when highlighted and wrap to at most two lines before ellipsizing.
    when (cell) {
        is TableCell.BoolCell -> Text(
            if (cell.on) "✓" else "✗",
            color = if (cell.on) appGreen else appTextMuted,
            fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = SubExo2,
        )
        is TableCell.TextCell -> Text(
            text = cell.text(language),
            color = if (highlighted) appAccentLight else appTextSecondary,
            fontSize = 12.sp,
            fontWeight = if (highlighted) FontWeight.Bold else FontWeight.Medium,
            fontFamily = SubExo2,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Maps the inspection verdict to an accent colour, title, subtitle and icon glyph. It then lists
 * the source, confidence and non-blank reasons, with Continue and Cancel calling the supplied
 * callbacks. Every verdict, BLOCK included, offers Continue. The when expressions cover all four
 * Verdict values without an else branch.
 */
@Composable
private fun ShieldTxReviewDialog(
    language: AppLanguage,
    result: ShieldClient.InspectResult,
    onContinue: () -> Unit,
    onCancel: () -> Unit,
) {
    val dark = AppColors.isDark
    // WARN and UNKNOWN share the amber accent; BLOCK is red and ALLOW is green.
    val accentColor = when (result.verdict) {
        Verdict.BLOCK   -> appRed
        Verdict.WARN    -> appAmber
        Verdict.UNKNOWN -> appAmber
        Verdict.ALLOW   -> appGreen
    }
    val title = when (result.verdict) {
        Verdict.BLOCK   -> language.pick("TRANSACTION BLOCKED", "ТРАНЗАКЦИЯ ЗАБЛОКИРОВАНА", "交易被拦截")
        Verdict.WARN    -> language.pick("SUSPICIOUS TRANSACTION", "ПОДОЗРИТЕЛЬНАЯ ТРАНЗАКЦИЯ", "可疑交易")
        Verdict.UNKNOWN -> language.pick("CHECK UNAVAILABLE", "ПРОВЕРКА НЕДОСТУПНА", "检查不可用")
        Verdict.ALLOW   -> language.pick("TRANSACTION SAFE", "ТРАНЗАКЦИЯ БЕЗОПАСНА", "交易安全")
    }
    val subtitle = when (result.verdict) {
        Verdict.BLOCK   -> language.pick(
            "Shield flagged this payment transaction as dangerous.",
            "Shield пометил эту транзакцию как опасную.",
            "Shield 将此支付交易标记为危险。"
        )
        Verdict.WARN    -> language.pick(
            "Shield flagged concerns with this transaction.",
            "Shield обнаружил проблемы с транзакцией.",
            "Shield 对此交易发出警告。"
        )
        Verdict.UNKNOWN -> language.pick(
            "Shield inspection is currently unavailable. You can proceed at your own risk.",
            "Проверка Shield временно недоступна. Можно продолжить на свой риск.",
            "Shield 检查暂不可用。您可以自行决定是否继续。"
        )
        Verdict.ALLOW   -> language.pick(
            "No issues detected with this transaction.",
            "Проблем с транзакцией не обнаружено.",
            "未检测到此交易存在问题。"
        )
    }

    // Back press or tapping outside the dialog calls onCancel, the same callback as the Cancel
    // button.
    Dialog(onDismissRequest = onCancel) {
        // The radial gradient is centred on the card and fades from a light accent tint to the
        // theme surface over 800 pixels. Clip and border share the 24dp shape so the gradient
        // stays inside the rounded outline.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(24.dp))
                .background(
                    Brush.radialGradient(
                        colors      = listOf(accentColor.copy(alpha = 0.14f), if (dark) appSurface1 else Color.White),
                        radius      = 800f,
                    )
                )
                .border(1.dp, accentColor.copy(alpha = 0.35f), RoundedCornerShape(24.dp))
        ) {
            Column {
                // ── Header ────────────────────────────────────────────────────
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            Brush.verticalGradient(
                                listOf(accentColor.copy(alpha = 0.12f), Color.Transparent)
                            )
                        )
                        .padding(horizontal = 20.dp, vertical = 20.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // The circular badge holds a glyph chosen by verdict: a cross, a warning
                        // sign, a question mark or a check.
                        Box(
                            modifier = Modifier
                                .size(64.dp)
                                .clip(CircleShape)
                                .background(accentColor.copy(alpha = 0.14f))
                                .border(1.5.dp, accentColor, CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                when (result.verdict) {
                                    Verdict.BLOCK   -> "✕"
                                    Verdict.WARN    -> "⚠"
                                    Verdict.UNKNOWN -> "?"
                                    Verdict.ALLOW   -> "✓"
                                },
                                color = accentColor,
                                fontSize = 26.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = SubExo2,
                            )
                        }
                        Spacer(Modifier.height(12.dp))
                        Text(
                            title,
                            color = accentColor,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.ExtraBold,
                            fontFamily = SubOrbitron,
                            letterSpacing = 0.8.sp,
                            textAlign = TextAlign.Center,
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            subtitle,
                            color = appTextSecondary,
                            fontSize = 12.sp,
                            fontFamily = SubExo2,
                            textAlign = TextAlign.Center,
                            lineHeight = 17.sp,
                        )
                    }
                }

                Box(Modifier.fillMaxWidth().height(1.dp).background(accentColor.copy(alpha = 0.20f)))

                // ── Reasons + actions ─────────────────────────────────────────
                Column(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Source and confidence
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(accentColor.copy(alpha = 0.08f))
                            .border(1.dp, accentColor.copy(alpha = 0.18f), RoundedCornerShape(12.dp))
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text("Shield", color = appTextPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, fontFamily = SubOrbitron)
                            // The source line is omitted when blank, leaving just the "Shield"
                            // label.
                            if (result.source.isNotBlank()) {
                                Text(result.source, color = accentColor, fontSize = 10.sp, fontFamily = SubExo2, modifier = Modifier.padding(top = 2.dp))
                            }
                        }
                        // Confidence is printed as received with a "%" suffix; this composable
                        // does no scaling or range check.
                        Text("${result.confidence}%", color = accentColor, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = SubOrbitron)
                    }

                    // Reasons
                    val reasonsOnly = result.reasons.filter(String::isNotBlank)
                    // Blank reasons are filtered out, and the DETAILS heading appears only when at
                    // least one reason remains.
                    if (reasonsOnly.isNotEmpty()) {
                        Spacer(Modifier.height(12.dp))
                        Text(
                            language.pick("DETAILS", "ПОДРОБНОСТИ", "详情"),
                            color = appTextMuted,
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = SubOrbitron,
                            letterSpacing = 1.5.sp,
                        )
                        Spacer(Modifier.height(6.dp))
                        reasonsOnly.forEach { reason ->
                            Row(
                                modifier = Modifier.padding(bottom = 6.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // The bullet dot is offset 5dp from the top to sit level with the
                                // first line of a reason that may wrap.
                                Box(
                                    Modifier
                                        .padding(top = 5.dp)
                                        .size(5.dp)
                                        .background(accentColor, CircleShape)
                                )
                                Spacer(Modifier.width(8.dp))
                                Text(
                                    reason,
                                    color = appTextSecondary,
                                    fontSize = 11.sp,
                                    fontFamily = SubExo2,
                                    lineHeight = 16.sp,
                                )
                            }
                        }
                    }

                    Spacer(Modifier.height(14.dp))

                    // Continue takes the verdict's accent colour, so it shows red for BLOCK and
                    // green for ALLOW.
                    Button(
                        onClick = onContinue,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = accentColor,
                            contentColor   = Color.White,
                        )
                    ) {
                        Text(language.pick("CONTINUE", "ПРОДОЛЖИТЬ", "继续"), fontFamily = SubOrbitron)
                    }
                    Spacer(Modifier.height(8.dp))
                    // Cancel uses a muted outline and the same onCancel as dismissing the dialog.
                    OutlinedButton(
                        onClick = onCancel,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(44.dp),
                        shape = RoundedCornerShape(14.dp),
                        border = BorderStroke(1.dp, appTextMuted.copy(alpha = 0.40f)),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = appTextSecondary)
                    ) {
                        Text(language.pick("CANCEL", "ОТМЕНА", "取消"), fontFamily = SubOrbitron)
                    }
                }
            }
        }
    }
}
