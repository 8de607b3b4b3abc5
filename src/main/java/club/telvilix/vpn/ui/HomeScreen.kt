/*
 * Draws the home tab purely from the arguments passed in: a status line, live transfer rates while
 * connected, a large globe button, and two tappable chips for the chosen server and connection
 * mode. The composable keeps no state of its own. It reads only the current language from
 * LocalAppLanguage and the dark flag from AppColors, and hands every tap back through a
 * caller-supplied lambda. One rule drives both the globe's action and its label: while connected
 * or mid-transition it disconnects, otherwise it connects.
 */
package club.telvilix.vpn.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import club.telvilix.vpn.vpn.VpnTelemetry
import club.telvilix.vpn.vpn.VpnState as ServiceVpnState

/**
 * The HOME tab: connection state, the connect button, the chosen server and connection mode.
 * Tabs, sheets and dialogs are owned by MainScreen; this screen only reports taps.
 */
@Composable
fun HomeScreen(
    vpnState: ServiceVpnState,
    telemetry: VpnTelemetry,
    hasKey: Boolean,
    mode: HomeModePreset,
    serverName: String,
    serverFlag: String,
    serverBadge: String,
    serverLatencyMs: Long,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
    onImportKey: () -> Unit,
    onOpenServers: () -> Unit,
    onOpenModePicker: () -> Unit,
    tab: AppTab,
    onTabSelected: (AppTab) -> Unit,
    onOpenSettings: () -> Unit,
) {
    val language = LocalAppLanguage.current
    // Connecting is a class, so it is matched with is, while Disconnecting is an object compared
    // by equality; busy is true for exactly these two transitional states.
    val busy = vpnState is ServiceVpnState.Connecting || vpnState == ServiceVpnState.Disconnecting
    Box(Modifier.fillMaxSize()) {
        // The map is drawn in its emphasized form only while the tunnel is Connected; Connecting,
        // Error and Idle all get the plain map.
        WorldMapBackground(Modifier.fillMaxSize(), emphasized = vpnState is ServiceVpnState.Connected)
        Column(
            modifier = Modifier.fillMaxSize().padding(bottom = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            PrismHeader(accent = appAccent, onSettingsClick = onOpenSettings)
            // This weighted spacer takes all height left over after the other children, which
            // pushes the status block, globe and chips down to the bottom edge above the 16 dp
            // padding.
            Spacer(Modifier.weight(1f))
            // The when covers all five states, so a new state fails to compile until it gets a
            // label; Error shows the message carried by the state as it is, untranslated, and is
            // the only state drawn in red.
            Text(
                text = when (vpnState) {
                    is ServiceVpnState.Connected -> pick(language, "Protected", "Защищено", "已保护")
                    is ServiceVpnState.Connecting -> pick(language, "Connecting…", "Подключение…", "连接中…")
                    ServiceVpnState.Disconnecting -> pick(language, "Disconnecting…", "Отключение…", "断开中…")
                    is ServiceVpnState.Error -> vpnState.msg
                    ServiceVpnState.Idle -> pick(language, "Not connected", "Не подключено", "未连接")
                },
                color = if (vpnState is ServiceVpnState.Error) appRed else appTextPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 24.dp),
            )
            if (vpnState is ServiceVpnState.Connected) {
                // Rates are shown only while Connected; each telemetry figure is divided by 1024
                // so it reads in KB/s.
                Text(
                    text = "↓ ${telemetry.downBytesPerSecond / 1024} KB/s  ↑ ${telemetry.upBytesPerSecond / 1024} KB/s",
                    color = appTextSecondary,
                    fontSize = 13.sp,
                )
            }
            Spacer(Modifier.height(12.dp))
            // Because busy is included, a tap during Connecting or Disconnecting calls
            // onDisconnect, never onConnect; Idle and Error are the only states whose tap
            // connects.
            val active = vpnState is ServiceVpnState.Connected || busy
            // Both transitional states share the Connecting globe animation, and Error falls
            // through to Off together with Idle.
            GlobeButton3D(
                state = when (vpnState) {
                    is ServiceVpnState.Connected -> GlobeState.On
                    is ServiceVpnState.Connecting, ServiceVpnState.Disconnecting -> GlobeState.Connecting
                    else -> GlobeState.Off
                },
                theme = if (AppColors.isDark) GlobeTheme.Night else GlobeTheme.Day,
                onClick = if (active) onDisconnect else onConnect,
                modifier = Modifier.size(200.dp),
            ) {
                Row {
                    if (active) {
                        Text(pick(language, "Disconnect", "Отключиться", "断开"), fontWeight = FontWeight.SemiBold)
                    } else {
                        // Reached only for Idle and Error, the same states whose tap calls
                        // onConnect.
                        ConnectButtonLabel(language)
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            // A negative latency means no figure is shown: with serverLatencyMs = -1 the subtitle
            // is just the badge, with 42 it is "badge · 42 ms", and 0 still prints "0 ms".
            HomeChip(
                title = "$serverFlag  $serverName",
                subtitle = if (serverLatencyMs >= 0) "$serverBadge · $serverLatencyMs ms" else serverBadge,
                onClick = onOpenServers,
            )
            HomeChip(
                title = language.homeModeTitle(mode),
                subtitle = localizedHomeModeSubtitle(mode, language),
                onClick = onOpenModePicker,
            )
            // The import button appears only while hasKey is false, so it disappears once a key
            // exists.
            if (!hasKey) {
                OutlinedButton(onClick = onImportKey, modifier = Modifier.padding(top = 8.dp)) {
                    Text(pick(language, "Import key", "Импорт ключа", "导入密钥"), color = appAccentLight)
                }
            }
        }
    }
}

/**
 * A full-width rounded card with a bold title above a smaller subtitle. Because clickable comes
 * after padding in the modifier chain, the 24 dp side margins and 6 dp vertical margins are
 * outside the tappable area.
 */
@Composable
private fun HomeChip(title: String, subtitle: String, onClick: () -> Unit) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 6.dp)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = appSurface1,
        border = BorderStroke(1.dp, appBorder),
    ) {
        Column(Modifier.padding(14.dp)) {
            Text(title, color = appTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = appTextSecondary, fontSize = 12.sp)
        }
    }
}

/** The bottom tab bar; the selected tab is drawn in the accent colour. */
@Composable
fun PrismTabBar(isDark: Boolean, tab: AppTab, onSelect: (AppTab) -> Unit) {
    // Tab labels come from the same pick helper as the home screen, so they follow the current
    // LocalAppLanguage.
    val language = LocalAppLanguage.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isDark) appSurface1 else appSurface2)
            .padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
    ) {
        // Tabs appear in AppTab declaration order. The when must name every entry, so a new tab
        // needs a label here before this compiles. Here clickable comes before padding, so each
        // label's 4 dp side padding is part of its touch target.
        AppTab.entries.forEach { entry ->
            Text(
                text = when (entry) {
                    AppTab.HOME -> pick(language, "Home", "Главная", "主页")
                    AppTab.DIAGNOSTICS -> pick(language, "Tests", "Тесты", "测试")
                    AppTab.SHIELD -> pick(language, "Shield", "Щит", "护盾")
                    AppTab.SUBSCRIPTION -> pick(language, "Plan", "Тариф", "套餐")
                    AppTab.CABINET -> pick(language, "Account", "Кабинет", "账户")
                    AppTab.SETTINGS -> pick(language, "Settings", "Настройки", "设置")
                },
                color = if (entry == tab) appAccent else appTextMuted,
                fontSize = 11.sp,
                fontWeight = if (entry == tab) FontWeight.Bold else FontWeight.Normal,
                modifier = Modifier.clickable { onSelect(entry) }.padding(horizontal = 4.dp),
            )
        }
    }
}
