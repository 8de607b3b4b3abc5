package club.telvilix.vpn.ui

import android.content.Intent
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import club.telvilix.vpn.data.RemoteServerCatalog
import club.telvilix.vpn.data.TransportCatalog
import club.telvilix.vpn.data.VpnPrefs
import kotlinx.coroutines.launch

internal val OrbitronFamily = appOrbitronFamily

internal val Exo2Family = appExo2Family
internal fun Modifier.softHorizontalRule(): Modifier = this

internal fun isNight(): Boolean = AppColors.isDark

//  Full settings screen: appearance, protocol, protection and DNS
// cards in a scrollable column over the aurora background.

@Composable
fun SettingsScreen(
    onChangeKey: () -> Unit,
    isConnected: Boolean,
    currentMode: HomeModePreset,
    onApplyMode: (HomeModePreset) -> Unit
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val lang = LocalAppLanguage.current
    // Each initial value is shown until the stored value first emits. The first frame can
    // therefore show these defaults, not the saved settings.
    val themeMode by VpnPrefs.getThemeMode(ctx).collectAsState(initial = "auto")
    val language by VpnPrefs.getLanguage(ctx).collectAsState(initial = "en")
    val autoConnect by VpnPrefs.getAutoConnect(ctx).collectAsState(initial = false)
    val autoConnectWifi by VpnPrefs.getAutoConnectWifi(ctx).collectAsState(initial = false)
    val killSwitch by VpnPrefs.getKillSwitch(ctx).collectAsState(initial = false)
    val shadowPathEnabled by VpnPrefs.getShadowPathEnabled(ctx).collectAsState(initial = false)
    // The "cloudflare" default matches the else branch of dnsDisplayName, so the label and the
    // highlighted chip agree before the stored value arrives.
    val dnsProvider by VpnPrefs.getDnsProvider(ctx).collectAsState(initial = "cloudflare")
    val customDns by VpnPrefs.getCustomDns(ctx).collectAsState(initial = "")
    val protocolPreference by VpnPrefs.getProtocol(ctx).collectAsState(initial = "auto")
    val ruRelayPref by VpnPrefs.getRuRelay(ctx).collectAsState(initial = "off")
    // Recomputed whenever either stored preference changes. The dropdown reads the normalized
    // protocolId, not the raw preference string.
    val advancedSelection = remember(protocolPreference, ruRelayPref) {
        TransportCatalog.normalizeSelections(protocolPreference, ruRelayPref)
    }
    val selectedServer by VpnPrefs.getSelectedServer(ctx).collectAsState(initial = "nl")
    // Recomputed only when selectedServer changes. The catalog is read once through .value and not
    // collected, so catalog updates are not picked up until the server changes. An id missing from
    // the catalog gives an empty set, and no protocol is filtered out.
    val disabledTransports = remember(selectedServer) {
        RemoteServerCatalog.servers.value.firstOrNull { it.id == selectedServer }?.disabledTransports.orEmpty()
    }
    // Drops the transports the selected server disables. The stored protocolId can therefore be
    // absent from this list, and PrismDropdown then falls back to showing the first option.
    val availableProtocols = remember(ruRelayPref, disabledTransports) {
        TransportCatalog.availableProtocols(ruRelayPref).filter { it.id !in disabledTransports }
    }

    Box(Modifier.fillMaxSize()) {
        // The background theme follows AppColors.isDark at composition time, not the stored
        // themeMode string.
        AuroraBackground(if (isNight()) "night" else "day", "cabinet", energySaver = false, modifier = Modifier.fillMaxSize())
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(top = 18.dp, bottom = 96.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // onLogoClick is a no-op, so tapping the logo on this screen does nothing.
            PrismHeader(
                title = pick(lang, "Settings", "Настройки", "设置"),
                topPadding = 0.dp,
                gradientTitle = appTextPrimary,
                statusLabel = appTextSecondary,
                statusColor = appTextPrimary,
                onLogoClick = {}
            )
            Spacer(Modifier.height(4.dp))
            Text(
                pick(
                    lang,
                    "Theme, routing, and safety controls for the whole app.",
                    "Тема, маршруты и защитные настройки для всего приложения.",
                    "管理主题、路由与安全控制。"
                ),
                color = appTextSecondary,
                fontSize = 13.sp,
                fontFamily = Exo2Family
            )

            Spacer(Modifier.height(16.dp))
            SettingsCard(pick(lang, "Appearance", "Оформление", "外观"), Icons.Default.Settings) {
                AppearanceSettingsContent(lang, scope, ctx, themeMode, language)
            }
            Spacer(Modifier.height(14.dp))
            SettingsCard(pick(lang, "Protocol", "Протокол", "协议"), Icons.Default.Settings) {
                PrismDropdown(
                    label = pick(lang, "Protocol", "Протокол", "协议"),
                    options = availableProtocols.map {
                        PrismDropdownOption(it.id, localizedProtocolName(lang, it.id, it.name), localizedProtocolDescription(lang, it.id, it.desc))
                    },
                    selectedId = advancedSelection.protocolId,
                    onSelect = { scope.launch { applyProtocol(ctx, it, isConnected, lang) } }
                )
            }
            Spacer(Modifier.height(14.dp))
            SettingsCard(pick(lang, "Protection", "Защита", "防护"), Icons.Default.Settings) {
                // isFirst is true only on the first row of the card, so softHorizontalRule is
                // applied only to the rows below it.
                PrismSettingRow(
                    title = pick(lang, "Auto-connect on startup", "Автоподключение при запуске", "启动时自动连接"),
                    subtitle = pick(lang, "Restores VPN automatically after reboot.", "Автоматически восстанавливает VPN после перезагрузки.", "设备重启后自动恢复 VPN。"),
                    checked = autoConnect,
                    onCheckedChange = { scope.launch { setAutoConnect(ctx, it) } },
                    accent = appAccent,
                    isFirst = true
                )
                PrismSettingRow(
                    title = pick(lang, "Auto-connect on Wi-Fi", "Автоподключение на Wi-Fi", "在 Wi‑Fi 上自动连接"),
                    subtitle = pick(lang, "Protects untrusted wireless networks.", "Защищает недоверенные беспроводные сети.", "保护不受信任的无线网络。"),
                    checked = autoConnectWifi,
                    onCheckedChange = { scope.launch { setAutoConnectWifi(ctx, it) } },
                    accent = appAccent,
                    isFirst = false
                )
                PrismSettingRow(
                    title = pick(lang, "Leak protection", "Защита от утечек", "防泄漏保护"),
                    subtitle = pick(lang, "Blocks traffic if the tunnel drops.", "Блокирует трафик при падении туннеля.", "隧道断开时阻止流量。"),
                    checked = killSwitch,
                    onCheckedChange = { scope.launch { setKillSwitch(ctx, it) } },
                    accent = appRed,
                    isFirst = false
                )
                AlwaysOnVpnRow {
                    // Fall back to the main settings screen when VPN settings can't be resolved
                    var target = Intent("android.settings.VPN_SETTINGS")
                    // Some devices have no activity for the VPN settings action. In that case the
                    // general settings screen is opened instead.
                    if (target.resolveActivity(ctx.packageManager) == null) {
                        target = Intent("android.settings.SETTINGS")
                    }
                    // Starting an activity from a context that is not an Activity requires a new
                    // task. The flag keeps the launch valid for whatever context LocalContext
                    // supplies.
                    target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // Any exception from the launch, such as no matching activity even for the
                    // fallback, is swallowed, so a tap never crashes the screen.
                    runCatching { ctx.startActivity(target) }
                }
            }
            Spacer(Modifier.height(14.dp))
            SettingsCard("DNS", Icons.Default.Info) {
                Text(
                    "Current: ${dnsDisplayName(dnsProvider, customDns)}",
                    color = appTextSecondary, fontSize = 12.sp, fontFamily = Exo2Family,
                    modifier = Modifier.padding(bottom = 8.dp)
                )
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Each chip is highlighted by comparing the exact provider string. A stored
                    // value outside the four known ids highlights no chip, while the header still
                    // reads "Cloudflare".
                    PrismDnsChip("Cloudflare", "1.1.1.1", dnsProvider == "cloudflare", Modifier.weight(1f)) {
                        scope.launch {
                            selectDnsCloudflare(ctx)
                        }
                    }
                    PrismDnsChip("Google", "8.8.8.8", dnsProvider == "google", Modifier.weight(1f)) {
                        scope.launch {
                            selectDnsGoogle(ctx)
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    PrismDnsChip("AdGuard", "94.140.14.14", dnsProvider == "adguard", Modifier.weight(1f)) {
                        scope.launch {
                            selectDnsAdGuard(ctx)
                        }
                    }
                    PrismDnsChip("Custom", customDns.ifBlank { "1.1.1.1" }, dnsProvider == "custom", Modifier.weight(1f)) {
                        scope.launch {
                            selectDnsCustom(ctx)
                        }
                    }
                }
            }

            Spacer(Modifier.height(8.dp))
            Text(
                pick(lang, "PRISMVPN · Settings", "PRISMVPN · Настройки", "PRISMVPN · 设置"),
                modifier = Modifier.padding(vertical = 12.dp),
                color = appTextMuted, fontSize = 10.sp,
                fontFamily = OrbitronFamily, letterSpacing = 1.4.sp
            )
        }
    }
}

/**
 * Shared card frame: icon and title on one row, then the caller's content stacked with 10.dp
 * spacing.
 */
@Composable
internal fun SettingsCard(
    title: String,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    content: @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit,
) {
    PrismCard(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(28.dp),
        borderColor = appCardBorder,
        gradientStart = appCardGradientStart,
        gradientMiddle = appCardGradientMiddle,
        gradientEnd = appCardGradientEnd,
        padding = 16.dp,
        content = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(bottom = 12.dp),
            ) {
                Icon(icon, contentDescription = null, tint = appTextPrimary, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text(
                    text = title,
                    color = appTextPrimary,
                    fontSize = 14.sp,
                    fontFamily = OrbitronFamily,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.0.sp,
                )
            }
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                content = content,
            )
        },
    )
}

/**
 * The selected state is shown only through the border and title colour. The click handler is
 * invoked whatever the selection.
 */
@Composable
internal fun PrismDnsChip(
    title: String,
    subtitle: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    PrismCard(
        modifier = modifier,
        shape = RoundedCornerShape(18.dp),
        borderColor = if (selected) appAccent else appCardBorder,
        gradientStart = appCardGradientStart,
        gradientMiddle = appCardGradientMiddle,
        gradientEnd = appCardGradientEnd,
        padding = 12.dp,
        onClick = onClick,
        content = {
            Text(title, color = if (selected) appTextPrimary else appTextSecondary, fontSize = 13.sp, fontFamily = OrbitronFamily, fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp)
            Spacer(Modifier.height(6.dp))
            Text(subtitle, color = appTextMuted, fontSize = 10.sp, fontFamily = Exo2Family, letterSpacing = 0.4.sp, lineHeight = 13.sp)
        },
    )
}

/**
 * enabled defaults to true. isFirst chooses whether softHorizontalRule is applied to the row.
 */
@Composable
private fun PrismSettingRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    accent: Color,
    enabled: Boolean = true,
    isFirst: Boolean,
) {
    Row(
        modifier = if (isFirst) Modifier.fillMaxWidth() else Modifier.fillMaxWidth().softHorizontalRule(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, color = appTextPrimary, fontSize = 13.sp, fontFamily = OrbitronFamily, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp)
            Text(subtitle, color = appTextSecondary, fontSize = 11.sp, fontFamily = Exo2Family)
        }
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            enabled = enabled,
            colors = SwitchDefaults.colors(checkedTrackColor = accent, checkedThumbColor = appTextPrimary),
        )
    }
}

/**
 * Only shows a tappable title. What the tap opens is decided by the caller through onOpenSettings.
 */
@Composable
internal fun AlwaysOnVpnRow(onOpenSettings: () -> Unit) {
    val lang = LocalAppLanguage.current
    PrismCard(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        borderColor = appCardBorder,
        gradientStart = appCardGradientStart,
        gradientMiddle = appCardGradientMiddle,
        gradientEnd = appCardGradientEnd,
        padding = 12.dp,
        onClick = onOpenSettings,
        content = {
            Text(pick(lang, "Always-on VPN", "Постоянный VPN", "始终开启的 VPN"), color = appTextPrimary, fontSize = 13.sp, fontFamily = OrbitronFamily, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp)
        },
    )
}

@Composable
internal fun PrismDropdown(
    label: String,
    options: List<PrismDropdownOption>,
    selectedId: String,
    onSelect: (String) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    // If selectedId is not among the options, the first option is shown as selected. If options is
    // empty, the raw selectedId is shown instead.
    val selectedOption = options.firstOrNull { it.id == selectedId } ?: options.firstOrNull()
    Box {
        PrismCard(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            borderColor = appCardBorder,
            gradientStart = appCardGradientStart,
            gradientMiddle = appCardGradientMiddle,
            gradientEnd = appCardGradientEnd,
            padding = 12.dp,
            onClick = { expanded = true },
            content = {
                Text(label, color = appTextMuted, fontSize = 9.sp, fontFamily = OrbitronFamily, letterSpacing = 1.1.sp)
                Spacer(Modifier.height(4.dp))
                Text(selectedOption?.label ?: selectedId, color = appTextPrimary, fontSize = 13.sp, fontFamily = Exo2Family, fontWeight = FontWeight.Medium)
            },
        )
        // Closing the menu before calling onSelect means the selection handler runs with the menu
        // already dismissed. Tapping outside only closes the menu and selects nothing.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option.label, color = appTextPrimary, fontSize = 13.sp, fontWeight = if (option.id == selectedId) FontWeight.Bold else FontWeight.Normal) },
                    onClick = {
                        expanded = false
                        onSelect(option.id)
                    },
                )
            }
        }
    }
}

internal data class PrismDropdownOption(val id: String, val label: String, val description: String)

/**
 * Any provider string not listed, including an empty one, is shown as "Cloudflare". A blank custom
 * address is shown as "Custom".
 */
internal fun dnsDisplayName(provider: String, custom: String): String = when (provider) {
    "google" -> "Google"
    "adguard" -> "AdGuard"
    "custom" -> custom.ifBlank { "Custom" }
    else -> "Cloudflare"
}

/**
 * Ids not listed here keep the name from the transport catalog, so a new transport is still shown
 * without a localized string.
 */
internal fun localizedProtocolName(lang: AppLanguage, id: String, fallback: String): String = when (id) {
    "auto" -> pick(lang, "Auto", "Авто", "自动")
    "tcp" -> pick(lang, "TCP", "TCP", "TCP")
    "grpc" -> "gRPC"
    "reality" -> pick(lang, "Reality", "Reality", "Reality")
    "xhttp_h3" -> "XHTTP H3"
    "ws" -> "WebSocket"
    "ws_cdn" -> "WS CDN"
    "mtproto" -> "MTProto"
    "tls" -> pick(lang, "HTTPS", "HTTPS", "HTTPS")
    else -> fallback
}

/**
 * Same fallback rule as localizedProtocolName, using the catalog description.
 */
internal fun localizedProtocolDescription(lang: AppLanguage, id: String, fallback: String): String = when (id) {
    "auto" -> pick(lang, "recommended", "рекомендовано", "推荐")
    "tcp" -> pick(lang, "default VLESS TCP profile", "профиль VLESS TCP", "默认 VLESS TCP")
    "grpc" -> pick(lang, "native tunnel", "нативный туннель", "原生隧道")
    "reality" -> pick(lang, "TLS mimicry, last resort", "маскировка под TLS", "TLS 伪装，最后备用")
    "xhttp_h3" -> pick(lang, "HTTP/3 fallback", "HTTP/3", "HTTP/3")
    "ws" -> pick(lang, "direct-safe fallback", "fallback без CDN", "直连备用")
    "ws_cdn" -> pick(lang, "Cloudflare CDN path", "путь через Cloudflare", "Cloudflare CDN 路径")
    "mtproto" -> pick(lang, "fake-TLS proxy", "прокси через fake-TLS", "fake-TLS 代理")
    "tls" -> pick(lang, "HTTPS for China", "HTTPS для Китая", "国内/中国 HTTPS")
    else -> fallback
}
