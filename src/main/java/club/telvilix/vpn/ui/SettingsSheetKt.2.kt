package club.telvilix.vpn.ui

import android.app.StatusBarManager
import android.content.ComponentName
import android.content.Context
import android.graphics.drawable.Icon
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import club.telvilix.vpn.R
import club.telvilix.vpn.data.VpnPrefs
import club.telvilix.vpn.vpn.PrismVpnTileService
import club.telvilix.vpn.wallet.SubscriptionGate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val OrbitronFamily: FontFamily = appOrbitronFamily
private val Exo2Family: FontFamily = appExo2Family

@Composable
private fun PrismDnsChip(title: String, subtitle: String, active: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Active is green at night and blue by day, and colors are written as ARGB with alpha first.
    val bg = if (active && isNight()) Color(0x2622C55E) else if (active) Color(0x1438BDF8) else if (isNight()) Color(0x16FFFFFF) else Color(0x14FFFFFF)
    val br = if (active && isNight()) Color(0x8822C55E) else if (active) Color(0x6638BDF8) else if (isNight()) Color(0x30FFFFFF) else Color(0x220C4A6E)
    val tc = if (active && isNight()) Color(0xFFE8FFF0) else if (active) Color(0xFF0C4A6E) else appTextPrimary
    Box(
        modifier.clip(RoundedCornerShape(10.dp)).background(bg, RoundedCornerShape(10.dp)).border(1.dp, br, RoundedCornerShape(10.dp)).clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(title, color = tc, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = Exo2Family)
            Text(subtitle, color = if (active) (if (isNight()) Color(0xFFE8FFF0).copy(alpha = 0.86f) else Color(0xCC0C4A6E)) else appTextSecondary, fontSize = 9.sp, fontFamily = OrbitronFamily)
        }
    }
}

private fun requestAddQsTile(context: Context) {
    // Важно: это НЕ "переключение плитки". Android просто показывает диалог
    // "добавить быструю плитку", он работает только на Android 13+.
    if (Build.VERSION.SDK_INT < 33) return
    // Any failure of the request is swallowed, and the user simply sees no dialog.
    runCatching {
        // Returns from the whole function when there is no manager.
        val manager = context.getSystemService(StatusBarManager::class.java) ?: return
        // The executor runs the result callback on the calling thread, and the result itself is
        // ignored.
        manager.requestAddTileService(
            ComponentName(context, PrismVpnTileService::class.java),
            context.getString(R.string.app_name),
            Icon.createWithResource(context, R.drawable.pg_shield_mono),
            { it.run() },
            { }
        )
    }
}

@Composable
private fun ShieldSettingsSection(appLanguage: AppLanguage, scope: CoroutineScope, context: Context) {
    // Shield — премиум-функция.
    // Для не-премиум: показан выключенным, тап ничего не делает.
    val shieldOnPref by VpnPrefs.getShieldEnabled(context).collectAsState(initial = false)
    // Blocks further toggles while a change is in flight, both in the handler guard and through
    // `enabled`.
    var shieldBusy by remember { mutableStateOf(false) }
    // Read once and kept for as long as this section stays in composition, so a premium change is
    // not seen until it is recomposed from scratch.
    val premium = remember { SubscriptionGate.hasPremium(context) }
    SettingsCard(pick(appLanguage, "Web3 Shield", "Web3 Shield", "Web3 Shield"), Icons.Default.Settings) {
        PrismSettingRow(
            title = pick(appLanguage, "Web3 Shield", "Web3 Shield", "Web3 Shield"),
            subtitle = if (!premium)
                pick(appLanguage, "Premium feature", "Premium-функция", "高级功能")
            else
                pick(appLanguage, "Blocks malicious crypto sites & flags risky addresses", "Блокирует вредоносные сайты и рискованные адреса", "拦截恶意网站并标记风险地址"),
            checked = shieldOnPref && premium,
            onCheckedChange = remember(scope, context) {
                { v ->
                    if (!shieldBusy && premium) {
                        // The gate call runs first and the pref is written only when it returns
                        // true, so a rejected change leaves the stored value, and the switch bound
                        // to it, as they were.
                        scope.launch {
                            shieldBusy = true
                            val ok = SubscriptionGate.setShieldEnabled(context, v)
                            if (ok) {
                                VpnPrefs.setShieldEnabled(context, v)
                                // Tile requests are made only on API 24 and up, and failures are
                                // ignored so the pref change still stands.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    runCatching { PrismVpnTileService.requestListeningState(context) }
                                    runCatching { PrismVpnTileService.requestTileUpdate(context) }
                                }
                                // The fallback error is cleared only when the shield is turned
                                // off.
                                if (!v) runCatching { com.wireguard.android.backend.GoBackend.VpnService.clearFallbackError(context) }
                                PrismVpnTileService.nudge(context, changeBackend = false)
                            }
                            shieldBusy = false
                        }
                    }
                }
            },
            activeColor = appGreen,
            enabled = !shieldBusy && premium,
            optimistic = true
        )
    }
}
