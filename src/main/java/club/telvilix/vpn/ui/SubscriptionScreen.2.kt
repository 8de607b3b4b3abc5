/*
 * Holds the fixed catalogue of subscription plans and billing lengths for the subscription screen,
 * plus local handles to two shared font families. Plans and durations are kept as separate lists
 * of small data classes, so a choice is one tier paired with one duration. Duration labels are
 * functions of the app language, so their text follows the language passed in on each call instead
 * of being fixed when the list is built.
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
 * Ordered cheapest first, with the free trial at index 0 and priceUsd 0; prices are whole US
 * dollars, so 5 means 5 dollars. Device counts do not rise strictly with price: the free trial
 * allows 2 devices while Basic allows 1. Only the Pro entry sets multi to true; the other paid
 * tiers set false explicitly, which matches the default.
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
 * months is the whole number of months billed.
 */
private data class SubDuration(
    val months: Int,
    val label: (s: AppLanguage) -> String,
)

private val SUB_DURATIONS = run {
    /**
     * Ascending by months: 1, 3, 6, 12. Each label hands pick the language and three fixed
     * strings, in English, Russian and Chinese, in that order.
     */
    listOf(
        SubDuration(1,  { s -> pick(s, "1 month", "1 месяц", "1个月") }),
        SubDuration(3,  { s -> pick(s, "3 months", "3 месяца", "3个月") }),
        SubDuration(6,  { s -> pick(s, "6 months", "6 месяцев", "6个月") }),
        SubDuration(12, { s -> pick(s, "12 months", "12 месяцев", "12个月") }),
    )
}

/**
 * Private, so visible only in this file; read once when the file's top-level values are first
 * initialised.
 */
private val SubOrbitron = appOrbitronFamily
/**
 * Unlike SubOrbitron, it has no private modifier, so code elsewhere in the module can use this
 * alias too.
 */
val SubExo2 = appExo2Family
