package club.telvilix.vpn.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private val SubOrbitron = appOrbitronFamily
private val SubExo2 = appExo2Family

/**
 * A monthly price of 0 has no SUB_PRICE entry, so every duration totals 0 and shows no savings.
 */
private const val FREE_PRICE = 0
private const val MONTHLY_USD = 5

// ── Tier definitions ──
private data class SubTier(
    val id: String,
    val name: (AppLanguage) -> String,
    val perMonthUsd: Int,
    val features: (AppLanguage) -> List<String>
)

private val SUB_TIERS = listOf(
    SubTier(
        id = "free",
        name = { pick(it, "Free", "Бесплатно", "免费") },
        perMonthUsd = FREE_PRICE,
        features = { l ->
            listOf(
                pick(l, "1 server (DE-FRA)", "1 сервер (DE-FRA)", "1 个服务器"),
                pick(l, "Up to 10 Mbit", "До 10 Мбит", "最高 10 Mbit"),
            )
        },
    ),
    SubTier(
        id = "basic",
        name = { pick(it, "Premium", "Премиум", "高级") },
        perMonthUsd = MONTHLY_USD,
        features = { l ->
            listOf(
                pick(l, "All servers", "Все серверы", "全部服务器"),
                pick(l, "Full speed", "Полная скорость", "全速"),
                pick(l, "Shield protection", "Защита Shield", "Shield 防护"),
            )
        },
    ),
)

// ── Feature comparison rows ──
private sealed class TableCell {
    data class TextCell(val value: (AppLanguage) -> String) : TableCell()
    data class BoolCell(val value: Boolean) : TableCell()
}

private data class FeatureRow(
    val name: (AppLanguage) -> String,
    val free: TableCell,
    val basic: TableCell,
)

private fun txt(en: String, ru: String, zh: String): TableCell.TextCell =
    TableCell.TextCell { pick(it, en, ru, zh) }

private val SUB_FEATURE_ROWS: List<FeatureRow> = listOf(
    FeatureRow(name = { pick(it, "Locations", "Локации", "节点") }, free = txt("1", "1", "1"), basic = txt("10", "10", "10")),
    FeatureRow(name = { pick(it, "Speed", "Скорость", "速度") }, free = txt("Up to 10 Mbit", "До 10 Мбит", "最高 10 Mbit"), basic = txt("Full", "Полная", "全速")),
    FeatureRow(name = { pick(it, "Traffic/mo", "Трафик/мес", "流量/月") }, free = txt("30 GB", "30 ГБ", "30 GB"), basic = txt("500 GB", "500 ГБ", "500 GB")),
    FeatureRow(
        name = { pick(it, "Shield (scam protection)", "Shield (защита от скама)", "Shield (防诈骗)") },
        free = TableCell.BoolCell(false),
        basic = TableCell.BoolCell(true),
    ),
    FeatureRow(name = { pick(it, "Price", "Цена", "价格") }, free = txt("Free", "Бесплатно", "免费"), basic = txt("\$5/mo", "\$5/мес", "\$5/月")),
)

// ── Subscription durations ──
private data class SubDuration(
    val months: Int,
    val save: Int,
    val label: (AppLanguage) -> String,
)

/**
 * The `save` values repeat the percentages derived from SUB_PRICE, so a price change needs both
 * updated.
 */
private val SUB_DURATIONS = listOf(
    SubDuration(months = 1, save = 0, label = { pick(it, "1 month", "1 месяц", "1 个月") }),
    SubDuration(months = 3, save = 7, label = { pick(it, "3 months", "3 месяца", "3 个月") }),
    SubDuration(months = 6, save = 10, label = { pick(it, "6 months", "6 месяцев", "6 个月") }),
    SubDuration(months = 12, save = 17, label = { pick(it, "12 months", "12 месяцев", "12 个月") }),
)

/** Total USD price per duration in months, keyed by the tier's monthly price. */
private val SUB_PRICE: Map<Int, Map<Int, Int>> = mapOf(
    MONTHLY_USD to mapOf(1 to 5, 3 to 14, 6 to 27, 12 to 50),
)

// ── Pure pricing helpers ──

private fun durationTotal(perMonthUsd: Int, d: SubDuration): Double =
    (SUB_PRICE[perMonthUsd]?.get(d.months) ?: (perMonthUsd * d.months)).toDouble()

/**
 * Savings come from the price table, not from the `save` field: 3 months at $5 is 1 − 14/15 ≈
 * 6.7%, rounded to 7; 12 months is 1 − 50/60 ≈ 16.7%, rounded to 17.
 */
private fun durationSavePct(perMonthUsd: Int, d: SubDuration): Int {
    val base = perMonthUsd.toDouble() * d.months
    // The free tier has base 0, so this returns 0 instead of dividing by zero.
    return if (base <= 0.0) 0 else Math.round((1 - durationTotal(perMonthUsd, d) / base) * 100.0).toInt()
}

/**
 * 3 months at $5 gives 14 / 3 ≈ 4.667, which formatUsd shows as "$4.67"; the zero-month guard
 * avoids dividing by zero.
 */
private fun durationPerMonth(perMonthUsd: Int, d: SubDuration): Double =
    if (d.months == 0) 0.0 else durationTotal(perMonthUsd, d) / d.months

/** Price label: "$" plus an integer when whole, else 2 decimals. */
private fun formatUsd(amount: Double): String {
    // Rounding to cents before the whole-number test makes 4.999 show as "$5" rather than "$5.00".
    val r = Math.rint(amount * 100) / 100.0
    // String.format without a locale uses the device default, so the decimal separator may be a
    // comma.
    return if (r % 1.0 == 0.0) "\$${r.toInt()}" else "\$${String.format("%.2f", r)}"
}

/** Amount: integer when whole, else 2 decimals (no "$" prefix). */
private fun formatAmt(amount: Double): String {
    // Same rounding and whole-number rule as formatUsd, without the "$" prefix.
    val r = Math.rint(amount * 100) / 100.0
    return if (r % 1.0 == 0.0) "${r.toInt()}" else String.format("%.2f", r)
}

@Composable
fun SubscriptionScreen(onBack: () -> Unit = {}) {
    val lang = LocalAppLanguage.current
    val dark = AppColors.isDark()

    Box(modifier = Modifier.fillMaxSize()) {
        // Drawn first in the Box, so it stays behind the scrolling column.
        AuroraBackground(
            if (dark) "night" else "day",
            "cabinet",
        )

        // The status-bar inset sits outside the scroll, while the bottom padding scrolls with the
        // content.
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
                titleColor = AppTextPrimary,
                topPadding = 0.dp,
                subtitleColor = AppTextSecondary,
                iconColor = AppTextPrimary,
                onBack = onBack,
            )
            Spacer(Modifier.height(4.dp))
            SubscriptionSection()
            Spacer(Modifier.height(20.dp))
        }
    }
}
