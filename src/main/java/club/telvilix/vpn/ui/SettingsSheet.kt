/*
 * Builds the app's settings UI in Compose: a full-page SettingsScreen and a modal SettingsSheet
 * collect each VpnPrefs flow into state and write changes back through VpnPrefs in coroutines on a
 * composition-bound scope, so a shown value changes only when its flow re-emits. Both screens
 * share the card, row, toggle, dropdown and DNS-chip pieces defined here. Protocol options pass
 * through TransportCatalog and are filtered by the selected server's disabled transports.
 * restartVpnForSettingsChange rereads the saved prefs and sends a CONNECT intent to the VPN
 * service. The split-tunnel picker loads launchable apps on the IO dispatcher and hands its edited
 * set back to the sheet, which saves it.
 */
package club.telvilix.vpn.ui

import android.Manifest
import android.app.StatusBarManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.service.quicksettings.TileService
import android.util.Patterns
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat
import club.telvilix.vpn.R
import club.telvilix.vpn.data.AccelProfile
import club.telvilix.vpn.data.NormalizedSelection
import club.telvilix.vpn.data.ProtocolOption
import club.telvilix.vpn.data.RemoteServerCatalog
import club.telvilix.vpn.data.TransportCatalog
import club.telvilix.vpn.data.VpnPrefs
import club.telvilix.vpn.vpn.EZclubVpnService
import club.telvilix.vpn.vpn.PrismVpnTileService
import club.telvilix.vpn.wallet.SubscriptionGate
import java.net.Inet6Address
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Internal alias of appOrbitronFamily; in this file it styles the footer brand line, the DNS chip
 * subtitles and nothing else.
 */
internal val OrbitronFamily = appOrbitronFamily

// Exo 2 font family used by the settings sheet texts
internal val Exo2Family = appExo2Family

/**
 * Every light/dark colour choice in this file branches on this call. It reads AppColors.isDark
 * each time a composable runs, so a colour is fixed for that composition pass.
 */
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
    // Used both for the VpnPrefs flows and for startActivity in the Always-on row, so it must be
    // the context the screen is composed in.
    val ctx = LocalContext.current
    // The scope is tied to this composition: if the screen leaves composition, any pref write or
    // reconnect it launched is cancelled with it.
    val scope = rememberCoroutineScope()
    val lang = LocalAppLanguage.current
    // Theme and language stay as State objects rather than delegated values because
    // AppearanceSettingsContent takes the State and reads it itself.
    val themeMode = VpnPrefs.getThemeMode(ctx).collectAsState(initial = "auto")
    val language = VpnPrefs.getLanguage(ctx).collectAsState(initial = "en")
    // Each toggle shows its initial value (false here) on the first frames until the stored value
    // arrives from the flow.
    val autoConnect by VpnPrefs.getAutoConnect(ctx).collectAsState(initial = false)
    val autoConnectWifi by VpnPrefs.getAutoConnectWifi(ctx).collectAsState(initial = false)
    val killSwitch by VpnPrefs.getKillSwitch(ctx).collectAsState(initial = false)
    val shadowPathEnabled by VpnPrefs.getShadowPathEnabled(ctx).collectAsState(initial = false)
    // The "cloudflare" default matches the else branch of dnsDisplayName, so the label reads the
    // same before and after the first emission when nothing is stored.
    val dnsProvider by VpnPrefs.getDnsProvider(ctx).collectAsState(initial = "cloudflare")
    val customDns by VpnPrefs.getCustomDns(ctx).collectAsState(initial = "")
    val protocolPreference by VpnPrefs.getProtocol(ctx).collectAsState(initial = "auto")
    val ruRelayPref by VpnPrefs.getRuRelay(ctx).collectAsState(initial = "off")
    // Recomputed only when the stored protocol or relay pref changes; its protocolId is what the
    // dropdown marks as selected, which may differ from the raw stored string.
    val advancedSelection = remember(protocolPreference, ruRelayPref) {
        TransportCatalog.normalizeSelections(protocolPreference, ruRelayPref)
    }
    // The "nl" default is what the server filter below uses until the stored server id arrives.
    val selectedServer by VpnPrefs.getSelectedServer(ctx).collectAsState(initial = "nl")
    // Keyed only on selectedServer, so the catalog's current list is read when the server id
    // changes; an unknown id gives an empty list and nothing is filtered out.
    val disabledTransports = remember(selectedServer) {
        RemoteServerCatalog.servers.value.firstOrNull { it.id == selectedServer }?.disabledTransports.orEmpty()
    }
    // Drops the transports the selected server disables. The stored protocolId can therefore be
    // absent from this list, and PrismDropdown then shows the raw id.
    val availableProtocols = remember(ruRelayPref, disabledTransports) {
        // Example: if the selected server lists "quic-obfs" among its disabled transports, that
        // option disappears from the dropdown while the other transports remain.
        TransportCatalog.availableProtocols(ruRelayPref).filter { it.id !in disabledTransports }
    }

    // The Box stacks the background under the scrolling column, so the background stays fixed
    // while the cards scroll over it.
    Box(Modifier.fillMaxSize()) {
        // Drawn first so it sits behind the column; its variant follows isNight at each
        // recomposition.
        AuroraBackground(if (isNight()) "night" else "day", "cabinet", enabled = true, modifier = Modifier.fillMaxSize())
        // verticalScroll lets the cards run past the screen height; the 96dp bottom padding leaves
        // empty space below the footer at the end of the scroll.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(top = 18.dp, bottom = 96.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // No leading action is passed, so tapping the logo on this screen does nothing.
            PrismHeader(
                title = pick(lang, "Settings", "Настройки", "设置"),
                accent = appTextPrimary,
                actionTint = appTextSecondary,
                secondaryTextColor = appTextPrimary,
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
            // The appearance card gets the scope and context so its own controls can write theme
            // and language to VpnPrefs.
            SettingsCard(pick(lang, "Appearance", "Оформление", "外观"), Icons.Default.Settings) {
                AppearanceSettingsContent(lang, scope, ctx, themeMode, language)
            }
            Spacer(Modifier.height(14.dp))
            // Selecting an option launches setProtocolAndReconnect with the isConnected value from
            // this composition; the dropdown's check mark moves only after the stored protocol
            // re-emits and is normalized again.
            SettingsCard(pick(lang, "Protocol", "Протокол", "协议"), Icons.Default.Settings) {
                PrismDropdown(
                    title = pick(lang, "Protocol", "Протокол", "协议"),
                    options = availableProtocols.map {
                        // Ids are passed through unchanged so selection matching uses raw ids,
                        // while labels and descriptions are localized; unknown ids fall back to
                        // the catalog's own name and desc.
                        PrismDropdownOption(it.id, localizedProtocolName(lang, it.id, it.name), localizedProtocolDescription(lang, it.id, it.desc))
                    },
                    selectedId = advancedSelection.protocolId,
                    onSelect = { scope.launch { setProtocolAndReconnect(ctx, it, isConnected, lang) } }
                )
            }
            Spacer(Modifier.height(14.dp))
            // The rows below go in the card's inner Column, so each row's divider Box and Row
            // stack vertically.
            SettingsCard(pick(lang, "Protection", "Защита", "防护"), Icons.Default.Settings) {
                // isFirst is true only on the first row of the card, so the divider is drawn only
                // above the rows below it.
                PrismSettingRow(
                    title = pick(lang, "Auto-connect on startup", "Автоподключение при запуске", "启动时自动连接"),
                    subtitle = pick(lang, "Restores VPN automatically after reboot.", "Автоматически восстанавливает VPN после перезагрузки.", "设备重启后自动恢复 VPN。"),
                    checked = autoConnect,
                    onCheckedChange = { scope.launch { VpnPrefs.setAutoConnect(ctx, it) } },
                    accent = appAccent,
                    isFirst = true
                )
                PrismSettingRow(
                    title = pick(lang, "Auto-connect on Wi-Fi", "Автоподключение на Wi-Fi", "在 Wi‑Fi 上自动连接"),
                    subtitle = pick(lang, "Protects untrusted wireless networks.", "Защищает недоверенные беспроводные сети.", "保护不受信任的无线网络。"),
                    checked = autoConnectWifi,
                    onCheckedChange = { scope.launch { updateAutoConnectWifi(ctx, it) } },
                    accent = appAccent,
                    isFirst = false
                )
                PrismSettingRow(
                    title = pick(lang, "Leak protection", "Защита от утечек", "防泄漏保护"),
                    subtitle = pick(lang, "Blocks traffic if the tunnel drops.", "Блокирует трафик при падении туннеля.", "隧道断开时阻止流量。"),
                    checked = killSwitch,
                    onCheckedChange = { scope.launch { VpnPrefs.setKillSwitch(ctx, it) } },
                    accent = appRed,
                    isFirst = false
                )
                // This row always draws its divider, since in this card it always follows other
                // rows.
                AlwaysOnVpnRow {
                    // Fall back to the main settings screen when VPN settings can't be resolved
                    var target = Intent("android.settings.VPN_SETTINGS")
                    // resolveActivity returns null when no installed activity handles the VPN
                    // settings action, which is the case the fallback covers.
                    if (target.resolveActivity(ctx.packageManager) == null) {
                        target = Intent("android.settings.SETTINGS")
                    }
                    // NEW_TASK is needed when the context is not an Activity; without it
                    // startActivity from such a context throws.
                    target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // If even the general settings action fails to start, the exception is
                    // swallowed and the tap does nothing instead of crashing the screen.
                    runCatching { ctx.startActivity(target) }
                }
            }
            Spacer(Modifier.height(14.dp))
            SettingsCard("DNS", Icons.Default.Info) {
                // Unlike the sheet's DNS card, the "Current:" prefix here is not localized.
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
                    // A chip is marked active by an exact string match with the stored provider;
                    // tapping builds the update object and invokes it inside a coroutine on the
                    // screen scope.
                    PrismDnsChip("Cloudflare", "1.1.1.1", dnsProvider == "cloudflare", Modifier.weight(1f)) {
                        scope.launch {
                            CloudflareDnsUpdate(ctx)()
                        }
                    }
                    PrismDnsChip("Google", "8.8.8.8", dnsProvider == "google", Modifier.weight(1f)) {
                        scope.launch {
                            GoogleDnsUpdate(ctx)()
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
                            AdguardDnsUpdate(ctx)()
                        }
                    }
                    PrismDnsChip("Custom", customDns.ifBlank { "1.1.1.1" }, dnsProvider == "custom", Modifier.weight(1f)) {
                        scope.launch {
                            CustomDnsUpdate(ctx)()
                        }
                    }
                }
            }

            Spacer(Modifier.height(8.dp))
            // Footer label at the very end of the scroll, after the last card.
            Text(
                pick(lang, "PRISMVPN · Settings", "PRISMVPN · Настройки", "PRISMVPN · 设置"),
                modifier = Modifier.padding(vertical = 12.dp),
                color = appTextMuted, fontSize = 10.sp,
                fontFamily = OrbitronFamily, letterSpacing = 1.4.sp
            )
        }
    }
}

// Builds the settings bottom sheet: reads the saved preferences, resolves the
// localized labels, keeps the transient UI state, and shows the sheet with its
// content and the split-tunnel dialog when it is open.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsSheet(
    onDismiss: () -> Unit,
    onChangeKey: () -> Unit,
    isActive: Boolean,
    currentMode: HomeModePreset,
    onApplyMode: (HomeModePreset) -> Unit,
    onOpenLegal: (String) -> Unit = {},
) {
    // Both the pref flows and the split-tunnel save lambda use this context.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // skipPartiallyExpanded makes the sheet open straight to full height instead of stopping
    // halfway.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Current values
    val language = LocalAppLanguage.current
    // The values kept as State (no delegate) are handed to SettingsSheetContent, which reads
    // .value itself, so only the parts that read them recompose when they change.
    val themeMode = VpnPrefs.getThemeMode(context).collectAsState(initial = "auto")
    val appLanguage = VpnPrefs.getLanguage(context).collectAsState(initial = "en")
    val autoConnect = VpnPrefs.getAutoConnect(context).collectAsState(initial = false)
    val autoConnectWifi = VpnPrefs.getAutoConnectWifi(context).collectAsState(initial = false)
    val killSwitch = VpnPrefs.getKillSwitch(context).collectAsState(initial = false)
    val shadowPath by VpnPrefs.getShadowPathEnabled(context).collectAsState(initial = false)
    // Starts empty, so the trusted network list shows nothing until the stored set arrives.
    val trustedSsids = VpnPrefs.getTrustedSsids(context).collectAsState(initial = emptySet())
    val dnsProvider = VpnPrefs.getDnsProvider(context).collectAsState(initial = "cloudflare")
    val customDns = VpnPrefs.getCustomDns(context).collectAsState(initial = "")
    val blockAds = VpnPrefs.getBlockAds(context).collectAsState(initial = false)
    // bypassRu starts true, unlike the other toggles, so it shows as on until the stored value
    // arrives.
    val bypassRu = VpnPrefs.getBypassRu(context).collectAsState(initial = true)
    val splitTunnelMode = VpnPrefs.getSplitTunnelMode(context).collectAsState(initial = "off")
    // The stored split-tunnel set; it is shown only while no local draft exists (see
    // draftSplitTunnelApps below).
    val splitTunnelApps by VpnPrefs.getSplitTunnelApps(context).collectAsState(initial = emptySet())
    // Protocol and relay are delegated because they are only used here, to build the normalized
    // selection.
    val protocol by VpnPrefs.getProtocol(context).collectAsState(initial = "auto")
    val ruRelay by VpnPrefs.getRuRelay(context).collectAsState(initial = "off")
    val ipStack by VpnPrefs.getIpStack(context).collectAsState(initial = "ipv4")

    val config = LocalConfiguration.current
    // Same thresholds as SettingsCard's compact mode. Example: a 360x640dp screen counts as tiny
    // because its height is under 700, although its width is not under 360.
    val isTinyScreen = config.screenHeightDp < 700 || config.screenWidthDp < 360

    // Localized labels
    val sTitle = pick(language, "Settings", "Настройки", "设置")
    // Labels are picked again on each composition, so they follow a language change without
    // reopening the sheet.
    val sGeneral = pick(language, "General", "Обычные", "常规")
    val sAdvanced = pick(language, "Advanced", "Продвинутые", "高级")
    val sAppearance = pick(language, "Appearance", "Оформление", "外观")
    val sTheme = pick(language, "Theme", "Тема оформления", "主题")
    val sLanguage = pick(language, "Language", "Язык", "语言")
    val sAppLanguage = pick(language, "App language", "Язык приложения", "应用语言")
    val sConnection = pick(language, "Connection", "Подключение", "连接")
    // Passed as advancedWarningText and shown by advancedWarningContent at the top of the advanced
    // tab.
    val sAdvancedHint = pick(
        language,
        "Advanced settings are for experienced users. Bad combinations can slow down or break the connection.",
        "Продвинутые настройки предназначены для опытных пользователей. Некорректные комбинации могут замедлить подключение.",
        "高级设置面向有经验的用户。错误组合可能会降低速度或导致连接异常。"
    )
    val sCustomMode = pick(language, "Custom mode", "Кастомный режим", "自定义模式")
    val sProtocolHint = pick(
        language,
        "Protocol shapes the connection profile. Auto mode now handles fallback and extra disguise internally.",
        "Протокол формирует профиль подключения. В Auto режиме fallback и дополнительная маскировка выбираются автоматически.",
        "协议决定连接方式。自动模式会在内部自行选择回退与额外伪装。"
    )
    val sProtocol = pick(language, "Protocol", "Протокол", "协议")
    val sNetworkOptions = pick(language, "Network options", "Сетевые опции", "网络选项")
    // The Russian label is kept in English, so both languages show the same text.
    val sSplitTunnel = pick(language, "Split tunneling", "Split tunneling", "分流")
    val sSplitTunnelSub = pick(language, "Banks and carriers go direct", "Банки и операторы — напрямую", "银行与运营商直连")
    val sSplitTunnelDesc = pick(language, "Banking and carrier apps bypass the VPN.", "Банковские и операторские приложения без VPN", "银行和运营商应用不走 VPN。")
    // Passed as reconnectNoticeText for the notice that reconnectNoticeContent draws.
    val sReconnect = pick(language, "Reconnect to apply settings", "Переподключитесь для применения настроек", "重新连接以应用设置")
    val sPrismVpn = pick(language, "PRISMVPN · Settings", "PRISMVPN · Настройки", "PRISMVPN · 设置")

    // UI state
    val selectedTabIndex = rememberSaveable { mutableIntStateOf(0) }
    // Unlike the tab index, which is saved and restored, this and the states below use plain
    // remember and reset when the sheet leaves composition.
    val showSplitTunnelPicker = remember { mutableStateOf(false) }
    // null means no local edit: the stored set is shown. After Save it holds the chosen set, so
    // the list updates at once instead of waiting for the pref flow.
    var splitTunnelDraftApps by remember { mutableStateOf<Set<String>?>(null) }
    val initialDnsCsv = customDns.value.ifBlank { "1.1.1.1,1.0.0.1" }
    // Keyed on the stored value: each time customDns changes, the draft is reset to it, discarding
    // any text typed but not saved.
    val dnsCsvDraft = remember(customDns.value) { mutableStateOf(initialDnsCsv) }
    // This flag is what the permission flow reads and writes: it is passed as
    // enableWifiAfterPermission and to onLocationPermissionResult; true means a location grant
    // should turn Wi-Fi auto-connect on.
    val showRestartHint = remember { mutableStateOf(false) }
    // Passed down to the content; requestLocationPermissionForWifi shows its explanation through
    // it.
    val snackbarHostState = remember { SnackbarHostState() }

    // Registered on every composition, as the launcher API requires. The result goes to
    // onLocationPermissionResult.
    val permLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        onLocationPermissionResult(scope, showRestartHint, context, granted)
    }

    // Same normalization as SettingsScreen, so both screens mark the same option for a given
    // stored pair.
    val currentProtocolRelay = remember(protocol, ruRelay) {
        TransportCatalog.normalizeSelections(protocol, ruRelay)
    }
    val selectedServerId by VpnPrefs.getSelectedServer(context).collectAsState(initial = "nl")
    val disabledForServer = remember(selectedServerId) {
        // Reads the catalog's current value once per server change; a missing server gives null
        // and the empty list below.
        val server = RemoteServerCatalog.servers.value.firstOrNull { it.id == selectedServerId }
        server?.disabledTransports ?: emptyList()
    }
    val availableRuProtocols = remember(ruRelay, disabledForServer) {
        // Options that the selected server disables are dropped; the normalized protocolId can
        // still name one of them, and PrismDropdown then shows the raw id.
        TransportCatalog.availableProtocols(ruRelay).filter { it.id !in disabledForServer }
    }
    // The local draft wins over the stored set whenever it is non-null.
    val draftSplitTunnelApps = splitTunnelDraftApps ?: splitTunnelApps
    // The sheet's container colour is picked from the theme at composition.
    val surfaceColor = Color(if (isNight()) 0xFF0A0E27 else 0xFFE0F2FE)

    // Dismissal (drag down or tap outside) calls onDismiss; the caller removes the sheet, which
    // also drops its unsaved UI state.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = surfaceColor,
        dragHandle = { BottomSheetDefaults.DragHandle() },
        content = {
            SettingsSheetContent(
                isSmallScreen = isTinyScreen,
                titleText = sTitle,
                appearanceCardText = sAppearance,
                languageCardText = sLanguage,
                connectionCardText = sConnection,
                appLanguage = language,
                scope = scope,
                context = context,
                customModeTitleText = sCustomMode,
                customModeSubtitleText = sProtocolHint,
                protocolCardText = sProtocol,
                dnsCardText = "DNS",
                splitTunnelingCardText = sSplitTunnel,
                isConnected = isActive,
                footerText = sPrismVpn,
                snackbarHostState = snackbarHostState,
                generalTabText = sGeneral,
                advancedTabText = sAdvanced,
                selectedTab = selectedTabIndex,
                themeLabelText = sTheme,
                themeMode = themeMode,
                languageLabelText = sAppLanguage,
                languageId = appLanguage,
                locationPermissionLauncher = permLauncher,
                directAppsTitleText = sSplitTunnelSub,
                directAppsSubtitleText = sSplitTunnelDesc,
                autoConnect = autoConnect,
                killSwitch = killSwitch,
                autoConnectWifi = autoConnectWifi,
                enableWifiAfterPermission = showRestartHint,
                blockAds = blockAds,
                bypassRu = bypassRu,
                trustedSsids = trustedSsids,
                onOpenLegal = onOpenLegal,
                advancedWarningText = sAdvancedHint,
                availableProtocols = availableRuProtocols,
                normalizedSelection = currentProtocolRelay,
                customDnsDraft = dnsCsvDraft,
                dnsProvider = dnsProvider,
                customDns = customDns,
                splitMode = splitTunnelMode,
                visibleSplitApps = draftSplitTunnelApps,
                showSplitTunnelPicker = showSplitTunnelPicker,
                reconnectNoticeText = sReconnect
            )
        }
    )

    // The picker dialog is composed outside the sheet and exists only while the flag is true, so
    // each opening starts a fresh search and app load.
    if (showSplitTunnelPicker.value) {
        // Needs no keys: the lambda captures the MutableState object, which stays the same for the
        // life of the sheet.
        val onDismissSplitTunnel = remember { { showSplitTunnelPicker.value = false } }
        // Rebuilt only when scope or context changes; it writes through the delegated draft var,
        // so it always sets the current state.
        val onSplitTunnelSave = remember(scope, context) { { selected: Set<String> ->
            splitTunnelDraftApps = selected
            // The draft is set first so the UI shows the new set right away; the pref write then
            // runs on the IO dispatcher on the sheet's scope.
            scope.launch(Dispatchers.IO) {
                VpnPrefs.setSplitTunnelApps(context, selected)
            }
            // Closing the dialog does not wait for the write; the write runs on its own.
            showSplitTunnelPicker.value = false
        } }
        
        // The dialog's selection is keyed on selectedPackages, so a change to the draft reseeds
        // the selection in the open dialog.
        SplitTunnelAppsDialog(
            selectedPackages = draftSplitTunnelApps,
            onDismiss = onDismissSplitTunnel,
            onSave = onSplitTunnelSave
        )
    }
}

// ── Card wrapper for settings sections ───────────────────────────────────────

@Composable
internal fun SettingsCard(
    title: String,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The card uses the same small-screen test as the sheet: height under 700dp or width under
    // 360dp gives tighter top and bottom padding.
    val cfg = LocalConfiguration.current
    // Tighter vertical spacing on small screens
    val compact = cfg.screenHeightDp < 700 || cfg.screenWidthDp < 360
    // The glass card has no padding of its own; the header and content rows below set their own
    // insets.
    PrismGlassCard(
        isDark = isNight(),
        modifier = Modifier.fillMaxWidth(),
        cornerRadius = 18.dp,
        padding = 0.dp,
    ) {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Section header inside card
            Row(
                modifier = Modifier.padding(start = 16.dp, top = if (compact) 12.dp else 18.dp, end = 16.dp, bottom = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // No content description, since the title text next to it already names the
                // section.
                androidx.compose.material3.Icon(
                    icon, contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = appAccentLight,
                )
                androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.width(8.dp))
                // Header title in the secondary text colour at 13sp.
                androidx.compose.material3.Text(
                    title,
                    color = appTextSecondary,
                    fontSize = 13.sp,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
                    fontFamily = Exo2Family,
                )
            }
            // Callers' content runs inside this Column with ColumnScope as receiver, which is why
            // dnsCardContent is a ColumnScope extension and can use weight.
            Column(
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = if (compact) 12.dp else 18.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Content gets a 16dp side inset and a bottom inset that follows compact mode.
                content()
            }
        }
    }
}

/**
 * A rounded, tappable DNS option with a bold name over a small address line; active chips get
 * their own fill, border and text colours in each theme.
 */
@Composable
private fun PrismDnsChip(title: String, subtitle: String, active: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Colours come from a three-way choice: active in dark theme, active in light theme, or
    // inactive, which then splits by theme.
    val bg = if (active && isNight()) Color(0x2622C55E) else if (active) Color(0x1438BDF8) else if (isNight()) Color(0x16FFFFFF) else Color(0x14FFFFFF)
    val br = if (active && isNight()) Color(0x8822C55E) else if (active) Color(0x6638BDF8) else if (isNight()) Color(0x30FFFFFF) else Color(0x220C4A6E)
    val tc = if (active && isNight()) Color(0xFFE8FFF0) else if (active) Color(0xFF0C4A6E) else appTextPrimary
    // clip comes before clickable so the press ripple stays inside the rounded shape, and padding
    // comes after clickable so the whole chip, padding included, takes taps.
    Box(
        modifier.clip(RoundedCornerShape(10.dp)).background(bg, RoundedCornerShape(10.dp)).border(1.dp, br, RoundedCornerShape(10.dp)).clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(title, color = tc, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = Exo2Family)
            // The subtitle keeps the active text colour but at lower alpha in dark theme, and the
            // secondary text colour when inactive.
            Text(subtitle, color = if (active) (if (isNight()) Color(0xFFE8FFF0).copy(alpha = 0.86f) else Color(0xCC0C4A6E)) else appTextSecondary, fontSize = 9.sp, fontFamily = OrbitronFamily)
        }
    }
}

// A settings row: title and muted subtitle on the left, a toggle on the right.
// A thin divider is drawn above the row unless isFirst is set.
@Composable
internal fun PrismSettingRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    accent: Color = appGreen,
    enabled: Boolean = true,
    isFirst: Boolean = true
) {
    // The divider is a separate Box emitted before the Row, so the caller must place rows in a
    // vertical layout for it to sit above.
    val night = isNight()
    if (!isFirst) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(if (night) Color(0x0DFFFFFF) else Color(0x0F0C4A6E))
        )
    }
    // Paired with indication = null below, so tapping the row shows no ripple.
    val interactionSource = remember { MutableInteractionSource() }
    // Keyed on checked and onCheckedChange so the lambda is rebuilt whenever either changes; a
    // lambda kept from an earlier composition would pass the old negated value and could set the
    // same state again.
    val onClick = remember(checked, onCheckedChange) { { onCheckedChange(!checked) } }
    // The whole row takes taps, and so does the toggle inside it; both call onCheckedChange with
    // the negated checked value, giving the same result.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(interactionSource = interactionSource, indication = null, enabled = enabled, onClick = onClick)
            .padding(vertical = 12.dp, horizontal = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // A disabled row dims only its title; the subtitle is muted in both cases.
            Text(
                text = title,
                color = if (enabled) appTextPrimary else appTextMuted,
                fontSize = 13.sp,
                fontFamily = Exo2Family,
                fontWeight = FontWeight.Medium
            )
            Text(
                text = subtitle,
                color = appTextMuted,
                fontSize = 11.sp,
                fontFamily = Exo2Family,
                modifier = Modifier.padding(top = 3.dp)
            )
        }
        Spacer(modifier = Modifier.width(12.dp))
        // The toggle gets the same enabled flag, so a disabled row ignores taps on both the row
        // and the switch.
        PrismToggle(checked, onCheckedChange, enabled, accent)
    }
}

// A row that lists one split-tunnel app with a checkbox; tapping the row flips the checkbox.
@Composable
internal fun SplitTunnelAppRow(
    app: SplitTunnelAppEntry,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    // The row tint marks checked apps; tapping anywhere on it flips the checked value.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = if (checked) appAccent.copy(alpha = 0.08f) else appSurface2,
                shape = RoundedCornerShape(12.dp)
            )
            .clickable { onCheckedChange(!checked) }
            .padding(horizontal = 6.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The checkbox passes its new value straight through, the same value the row's click
        // computes from !checked.
        Checkbox(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = CheckboxDefaults.colors(checkedColor = appAccent)
        )
        Spacer(Modifier.width(6.dp))
        // Weight 1 lets the text column take the leftover width, and each line ellipsizes rather
        // than wrapping.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = app.label,
                color = appTextPrimary,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = app.packageName,
                color = appTextMuted,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/** Pill-shaped toggle whose thumb position and track colour animate between states. */
@Composable
private fun PrismToggle(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
    activeColor: Color = appGreen
) {
    // Thumb offset: off sits at 2dp; on at 20dp, where the 20dp thumb ends at 40dp inside the 42dp
    // track, leaving the same 2dp gap on the right.
    val thumbX by animateDpAsState(targetValue = if (checked) 20.dp else 2.dp, animationSpec = tween(200), label = "t")
    // Track colour animates to the active colour over 200ms, the same duration as the thumb.
    val bgColor by animateColorAsState(
        targetValue = if (checked) activeColor else
            if (isNight()) Color(0x14FFFFFF) else Color(0x260C4A6E),
        animationSpec = tween(200), label = "bg"
    )
    // Used with indication = null, so the toggle shows no ripple on tap.
    val interactionSource = remember { MutableInteractionSource() }

    // Track: 42x24dp; dimmed when disabled
    Box(
        modifier = Modifier
            .size(42.dp, 24.dp)
            .background(bgColor, RoundedCornerShape(999.dp))
            .clickable(
                indication = null,
                interactionSource = interactionSource,
                onClick = { onCheckedChange(!checked) },
                enabled = enabled
            )
            .alpha(if (enabled) 1f else 0.45f)
    ) {
        // The thumb is moved by start padding inside a CenterStart-aligned child; the shadow is
        // not clipped, so it spreads outside the white circle.
        Box(
            modifier = Modifier
                .padding(start = thumbX)
                .align(Alignment.CenterStart)
                .size(20.dp)
                .shadow(4.dp, CircleShape, clip = false)
                .background(Color.White, CircleShape)
        )
    }
}

// Tappable row with a thin divider above, a title, a muted hint and a chevron.
@Composable
private fun AlwaysOnVpnRow(onClick: () -> Unit) {
    // Uses the same divider colours as PrismSettingRow so it lines up with the rows above.
    val family = Exo2Family
    val lang = LocalAppLanguage.current
    val line = Color(if (isNight()) 0x0DFFFFFF else 0x0F0C4A6E)
    // Drawn unconditionally as a sibling before the row; the caller's Column stacks it above.
    Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(line))
    // The whole row is the tap target, with a ripple, unlike PrismSettingRow.
    Row(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 2.dp, vertical = 12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(pick(lang, "Always-on VPN", "Постоянный VPN", "始终开启 VPN"), color = appTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium, fontFamily = family)
            Text(pick(lang, "Enable Always-on VPN in system settings so the tunnel auto-starts and the kill-switch persists across reboots.", "Включите «Постоянный VPN» в системных настройках, чтобы туннель запускался автоматически, а защита от утечек сохранялась после перезагрузки.", "在系统设置中开启“始终开启 VPN”，让隧道自动启动，并在重启后保持断流保护。"), color = appTextMuted, fontSize = 11.sp, modifier = Modifier.padding(top = 3.dp), fontFamily = family)
        }
        Spacer(modifier = Modifier.width(12.dp))
        // The chevron is a text glyph, not an icon, and it follows the row's font.
        Text(text = "›", color = appTextSecondary, fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = family)
    }
}

/**
 * A labelled field that expands an inline list of options; picking one calls onSelect and
 * collapses the list, but the shown choice changes only when the caller passes a new selectedId.
 */
@Composable
internal fun PrismDropdown(
    title: String,
    options: List<PrismDropdownOption>,
    selectedId: String,
    onSelect: (String) -> Unit,
) {
    // Expanded state is local and has no key, so it survives changes to the options list.
    var expanded by remember { mutableStateOf(false) }
    val selected = options.firstOrNull { it.id == selectedId }
    // A selectedId that matches no option is shown as its raw id, with no description.
    val selectedLabel = selected?.label ?: selectedId
    // A blank description counts as none, so no empty line is drawn.
    val selectedDescription = selected?.description?.takeIf { it.isNotBlank() }

    val fieldShape = RoundedCornerShape(12.dp)
    val menuShape = RoundedCornerShape(14.dp)
    val fieldBackground = if (isNight()) Color(0x1220314A) else Color(0xFFF5FBFE)
    val fieldBorder = Color(if (isNight()) 0x1CFFFFFF else 0x220C4A6E)
    val menuBackground = Color(if (isNight()) 0xFF121C31 else 0xFFFCFEFF)
    val menuBorder = Color(if (isNight()) 0x24FFFFFF else 0x180C4A6E)

    Column(modifier = Modifier.fillMaxWidth()) {
        // Tapping the field toggles the list; clip before clickable keeps the ripple inside the
        // rounded field.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(fieldShape)
                .background(fieldBackground, fieldShape)
                .border(1.dp, fieldBorder, fieldShape)
                .clickable { expanded = !expanded }
                .padding(horizontal = 14.dp, vertical = 10.dp),
        ) {
            // The 24dp end padding keeps long labels clear of the 18dp arrow aligned at the
            // field's end.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(end = 24.dp),
            ) {
                Text(
                    text = title,
                    color = appTextSecondary,
                    fontSize = 10.sp,
                    fontFamily = Exo2Family,
                    letterSpacing = 0.4.sp,
                )
                Text(
                    text = selectedLabel,
                    color = appTextPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = Exo2Family,
                    modifier = Modifier.padding(top = 2.dp),
                )
                if (selectedDescription != null) {
                    Text(
                        text = selectedDescription,
                        color = appTextMuted,
                        fontSize = 11.sp,
                        fontFamily = Exo2Family,
                        lineHeight = 14.sp,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
            }
            Icon(
                imageVector = Icons.Default.KeyboardArrowDown,
                contentDescription = null,
                tint = appTextMuted,
                modifier = Modifier
                    .size(18.dp)
                    .align(Alignment.CenterEnd),
            )
        }

        // The list is an inline Column rather than a popup, so opening it pushes the content below
        // downward.
        if (expanded) {
            Spacer(modifier = Modifier.height(4.dp))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(menuShape)
                    .background(menuBackground, menuShape)
                    .border(1.dp, menuBorder, menuShape),
            ) {
                options.forEachIndexed { index, option ->
                    val optionDescription = option.description?.takeIf { it.isNotBlank() }
                    // The selected option gets a faint accent tint, stronger in dark theme.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(
                                if (option.id == selectedId) appAccent.copy(alpha = if (isNight()) 0.12f else 0.08f)
                                else Color.Transparent,
                            )
                            .clickable {
                                // onSelect runs before the list collapses; the selection is not
                                // shown as changed until the caller recomposes with a new
                                // selectedId.
                                onSelect(option.id)
                                expanded = false
                            }
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Every option reserves an 18dp slot so labels line up whether or not they
                        // carry the check mark.
                        Box(
                            modifier = Modifier
                                .size(18.dp)
                                .clip(CircleShape)
                                .background(
                                    if (option.id == selectedId) appAccent.copy(alpha = 0.16f) else Color.Transparent,
                                    CircleShape,
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            if (option.id == selectedId) {
                                Icon(
                                    imageVector = Icons.Default.Check,
                                    contentDescription = null,
                                    tint = appAccent,
                                    modifier = Modifier.size(12.dp),
                                )
                            }
                        }
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = option.label,
                                color = appTextPrimary,
                                fontSize = 13.sp,
                                fontWeight = if (option.id == selectedId) FontWeight.SemiBold else FontWeight.Medium,
                                fontFamily = Exo2Family,
                            )
                            if (optionDescription != null) {
                                Text(
                                    text = optionDescription,
                                    color = appTextMuted,
                                    fontSize = 11.sp,
                                    fontFamily = Exo2Family,
                                    lineHeight = 14.sp,
                                    modifier = Modifier.padding(top = 2.dp),
                                )
                            }
                        }
                    }
                    // Dividers go only between options: n options give n - 1 dividers.
                    if (index != options.lastIndex) {
                        HorizontalDivider(color = appBorder.copy(alpha = 0.45f))
                    }
                }
            }
        }
    }
}

/**
 * True only for ACCESS_FINE_LOCATION; a grant of coarse location alone returns false.
 */
internal fun hasLocationPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED

private fun dnsDisplayName(provider: String, customDns: String): String = when (provider.lowercase()) {
    "google" -> "Google 8.8.8.8"
    "quad9" -> "Quad9 9.9.9.9"
    "adguard" -> "AdGuard 94.140.14.14"
    "yandex" -> "Yandex 77.88.8.8"
    "custom" -> customDns.ifBlank { "Custom DNS" }
    else -> "Cloudflare 1.1.1.1 / 1.0.0.1"
}

@Composable
private fun PermissionJustificationBlock(language: AppLanguage) {
    // A static note card explaining each permission the app asks for; it holds no state.
    Column(
        Modifier
            .fillMaxWidth()
            .background(appSurface3, RoundedCornerShape(14.dp))
            .border(1.dp, appBorder, RoundedCornerShape(14.dp))
            .padding(12.dp)
    ) {
        Text(pick(language, "Permission use", "Зачем нужны разрешения", "权限用途"), color = appTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = Exo2Family)
        Spacer(Modifier.height(6.dp))
        // Explains that location serves only to read the Wi-Fi SSID, which is the permission
        // requested by requestLocationPermissionForWifi.
        Text(
            pick(
                language,
                "VPN permission creates the encrypted tunnel. Location is only used by Android to read Wi-Fi SSID for trusted networks. Notifications keep connection and Shield status visible.",
                "VPN-разрешение создаёт зашифрованный туннель. Геолокация нужна Android только для чтения SSID Wi-Fi в доверенных сетях. Уведомления показывают статус подключения и Shield.",
                "VPN 权限用于创建加密隧道。位置权限仅因 Android 读取可信 Wi-Fi SSID 所需。通知用于显示连接与 Shield 状态。"
            ),
            color = appTextSecondary, fontSize = 12.sp, fontFamily = Exo2Family, lineHeight = 17.sp
        )
    }
}

@Composable
private fun PrismExternalLinkRow(title: String, subtitle: String, onClick: (() -> Unit)? = null) {
    // With no onClick the row is not clickable at all; clip before clickable keeps the ripple
    // inside the rounded shape.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(enabled = onClick != null) { onClick?.invoke() }
            .padding(vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            // Title above a muted one- or two-line subtitle, taking the width left of the trailing
            // label.
            Text(title, color = appTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium, fontFamily = Exo2Family)
            Text(subtitle, color = appTextMuted, fontSize = 11.sp, fontFamily = Exo2Family, lineHeight = 15.sp)
        }
        // Rows without an action are shown as upcoming
        Text(
            if (onClick != null) "Open" else "Soon",
            color = if (onClick != null) appAccentLight else appTextMuted,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = Exo2Family
        )
    }
}

// Split-tunnel app picker dialog: loads the installed apps, filters them by a search query
// and lists the selected apps first, then the rest by label.
@Composable
private fun SplitTunnelAppsDialog(
    selectedPackages: Set<String>,
    onDismiss: () -> Unit,
    onSave: (Set<String>) -> Unit,
) {
    // The context keys the app load below, so the list loads once per dialog showing.
    val context = LocalContext.current
    val appLanguage = LocalAppLanguage.current
    // The search text is plain remember, so it is cleared each time the dialog opens.
    val query = remember { mutableStateOf("") }
    // The working selection is seeded from the caller's set and reseeded whenever that set
    // changes; edits stay local until Save.
    val selection = remember(selectedPackages) {
        mutableStateOf(selectedPackages)
    }
    // Stays null until loading finishes; null is what makes the content show a spinner instead of
    // the list.
    val apps = produceState<List<SplitTunnelAppEntry>?>(initialValue = null, context) {
        value = loadSplitTunnelApps(context)
    }
    val searchQuery = query.value
    val currentSelection = selection.value
    // The keys match the values the lambda reads through query.value and selection.value. Checked
    // apps sort first, then by lowercase label. Example: with B checked, apps a, B, C sort as B,
    // a, C, so a newly checked app moves up.
    val filteredApps = remember(apps.value, searchQuery, currentSelection) {
        // Matching is case-insensitive on label or package name; a blank query keeps every app.
        apps.value.orEmpty()
            .filter { app ->
                query.value.isBlank() ||
                    app.label.contains(query.value, ignoreCase = true) ||
                    app.packageName.contains(query.value, ignoreCase = true)
            }
            .sortedWith(
                compareByDescending<SplitTunnelAppEntry> { app -> selection.value.contains(app.packageName) }
                    .thenBy { app -> app.label.lowercase() },
            )
    }

    // Dismissal discards the local selection; only Save passes it out.
    Dialog(onDismissRequest = onDismiss) {
        // The surface is capped at 620dp tall, so long app lists scroll inside the dialog.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 620.dp),
            shape = RoundedCornerShape(20.dp),
            color = appSurface1,
            border = BorderStroke(1.dp, appBorder),
        ) {
            SplitTunnelAppsDialogContent(
                appLanguage = appLanguage,
                filteredApps = filteredApps,
                selection = selection,
                query = query,
                apps = apps,
                onDismiss = onDismiss,
                onSave = onSave,
            )
        }
    }
}

// Body of the split-tunnel picker: a search field, the app list (a spinner while it loads) and
// Cancel / Save. Save hands the edited selection to the caller.
@Composable
private fun SplitTunnelAppsDialogContent(
    appLanguage: AppLanguage,
    filteredApps: List<SplitTunnelAppEntry>,
    selection: MutableState<Set<String>>,
    query: MutableState<String>,
    apps: State<List<SplitTunnelAppEntry>?>,
    onDismiss: () -> Unit,
    onSave: (Set<String>) -> Unit,
) {
    // Title, search field, list area and buttons stack in that order with fixed spacing between
    // them.
    Column(modifier = Modifier.padding(16.dp)) {
        Text(
            pick(appLanguage, "Apps outside VPN", "Приложения вне VPN", "VPN 外的应用"),
            color = appTextPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = Exo2Family,
        )
        Spacer(Modifier.height(10.dp))
        // Each keystroke updates the query, which recomputes the filtered list in the dialog.
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            placeholder = { SplitTunnelSearchLabel(appLanguage) },
        )
        Spacer(Modifier.height(10.dp))
        // null means the load has not finished; a loaded list that the query filters to nothing
        // shows an empty list, not a spinner.
        if (apps.value == null) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally), color = appAccent)
        } else {
            // fill = false lets a short list shrink, so the buttons stay right under it.
            LazyColumn(modifier = Modifier.weight(1f, fill = false), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Package names serve as item keys; LazyColumn throws on duplicate keys, and
                // loadSplitTunnelApps keeps one entry per package.
                items(filteredApps.size, key = { filteredApps[it].packageName }) { index ->
                    SplitTunnelItem(index, filteredApps, selection)
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Cancel only calls onDismiss; the local selection is dropped with the dialog.
            OutlinedButton(onClick = onDismiss, modifier = Modifier.weight(1f), shape = RoundedCornerShape(12.dp)) {
                CancelButtonLabel(appLanguage)
            }
            // Save passes the current local selection; closing the dialog is left to the caller,
            // which the sheet does in onSplitTunnelSave.
            Button(
                onClick = { onSave(selection.value) },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(12.dp),
                colors = prismPrimaryButtonColors(),
            ) {
                SaveButtonLabel(appLanguage)
            }
        }
    }
}

/**
 * requestAddTileService exists only from API 33, which is what the early return checks.
 */
internal fun requestAddQsTile(context: Context) {
    // Важно: это НЕ "переключение плитки". Android просто показывает диалог
    // "добавить быструю плитку", он работает только на Android 13+.
    if (Build.VERSION.SDK_INT < 33) return
    // Any exception from the system service is swallowed, so a failed request only means no dialog
    // appears.
    runCatching {
        // Because runCatching is inline, this return leaves requestAddQsTile entirely when the
        // service is unavailable.
        val manager = context.getSystemService(StatusBarManager::class.java) ?: return
        // The executor runs the result callback directly on the thread that delivers it, and the
        // result callback ignores the outcome.
        manager.requestAddTileService(
            ComponentName(context, PrismVpnTileService::class.java),
            context.getString(R.string.app_name),
            android.graphics.drawable.Icon.createWithResource(context, R.drawable.pg_shield_mono),
            { it.run() },
            { }
        )
    }
}

@Composable
internal fun ShieldSettingsSection(appLanguage: AppLanguage, scope: CoroutineScope, context: Context) {
    // Shield — премиум-функция.
    // Для не-премиум: показан выключенным, тап ничего не делает.
    val shieldOnPref by VpnPrefs.getShieldEnabled(context).collectAsState(initial = false)
    // Set while a change is in progress; it disables the row and makes the handler ignore further
    // taps.
    var shieldBusy by remember { mutableStateOf(false) }
    // Checked once per composition lifetime with no key, so a change in premium status is seen
    // only after the section re-enters composition.
    val premium = remember { SubscriptionGate.hasPremium(context) }
    SettingsCard(pick(appLanguage, "Web3 Shield", "Web3 Shield", "Web3 Shield"), Icons.Default.Settings) {
        // For non-premium users the row is shown off and disabled, and the subtitle says it is a
        // premium feature.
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
                        // The lambda is remembered by scope and context but reads shieldBusy
                        // through its delegate, so it always sees the current value.
                        scope.launch {
                            shieldBusy = true
                            // The pref is written only when this call reports success, so a
                            // refused change leaves the stored value and the toggle unchanged.
                            val ok = SubscriptionGate.setShieldEnabled(context, v)
                            if (ok) {
                                VpnPrefs.setShieldEnabled(context, v)
                                // Tile requests are made only on API 24 and up, and failures are
                                // ignored so the pref change still stands. The system then binds
                                // the tile, which refreshes itself.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    runCatching { TileService.requestListeningState(context, ComponentName(context, PrismVpnTileService::class.java)) }
                                }
                            }
                            // Cleared after the attempt, which re-enables the row.
                            shieldBusy = false
                        }
                    }
                }
            },
            accent = appGreen,
            enabled = !shieldBusy && premium
        )
    }
}

// Accelerator profile card: shows the profile derived from the saved protocol and
// multipath setting and lets the user apply one of the presets.
@Composable
internal fun AccelProfileCard(
    language: AppLanguage,
    scope: CoroutineScope,
    context: Context,
    isConnected: Boolean
) {
    // Profile detection uses the raw stored protocol id, not the normalized one used by the
    // dropdowns.
    val savedProtocolId by VpnPrefs.getProtocol(context).collectAsState(initial = "auto")
    val savedMultipath by VpnPrefs.getMultipathEnabled(context).collectAsState(initial = false)
    // resolve maps the protocol id and multipath flag to a profile; the result is recomputed only
    // when either pref changes.
    val currentProfile = remember(savedProtocolId, savedMultipath) {
        AccelProfile.resolve(savedProtocolId, savedMultipath)
    }
    // Toast text passed to applyAccelProfileAndReconnect.
    val vpnReconnectedHint = pick(
        language,
        "VPN reconnected",
        "VPN переподключён",
        "VPN 已重新连接"
    )

    SettingsCard(
        title = pick(language, "Profile", "Профиль", "加速方案"),
        icon = Icons.Default.Settings
    ) {
        // Current state / hint
        val baseHint = when (currentProfile) {
            // CUSTOM gets its own hint; each preset uses its localized subtitle.
            AccelProfile.CUSTOM -> pick(
                language,
                "Custom settings active. Tap a preset to apply it.",
                "Активны ручные настройки. Нажмите пресет для применения.",
                "手动设置已激活。点击预设以应用。"
            )
            else -> language.accelProfileSubtitle(currentProfile)
        }
        Text(
            baseHint,
            color = appTextMuted,
            fontSize = 11.sp,
            fontFamily = Exo2Family,
            lineHeight = 15.sp,
            modifier = Modifier.padding(bottom = 12.dp)
        )

        // Three preset chips. CUSTOM is shown only in the hint above;
        // direct selection is through the three presets.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Only the three presets are offered as chips, so CUSTOM cannot be picked directly.
            listOf(AccelProfile.BALANCED, AccelProfile.TURBO, AccelProfile.GAMING).forEach { profile ->
                val selected = currentProfile == profile
                // Preset theme: Balanced → accent, Turbo → violet, Gaming → teal.
                // Unselected chips stay neutral.
                val activeColor: Color = when (profile) {
                    // This when has no else yet compiles as an expression, so these four cases
                    // cover every AccelProfile value.
                    AccelProfile.TURBO -> if (isNight()) Color(0xFF7C3AED) else Color(0xFF6D28D9)
                    AccelProfile.GAMING -> if (isNight()) Color(0xFF0F766E) else Color(0xFF0D9488)
                    AccelProfile.CUSTOM,
                    AccelProfile.BALANCED -> appAccent
                }
                // Unselected chips get a faint neutral fill that depends only on the theme.
                val containerColor = if (selected) activeColor else Color(if (isNight()) 0x12FFFFFF else 0x0A000000)
                // Selected Turbo and Gaming chips get matching coloured borders; a selected
                // Balanced chip uses the light accent; unselected chips use the plain border.
                val borderColor = when {
                    selected && profile == AccelProfile.TURBO -> if (isNight()) Color(0xFFA78BFA) else Color(0xFF7C3AED)
                    selected && profile == AccelProfile.GAMING -> if (isNight()) Color(0xFF2DD4BF) else Color(0xFF0F766E)
                    selected -> appAccentLight
                    else -> appBorder
                }
                // Selected chips use white text over their coloured fill.
                val labelColor = if (selected) Color.White else appTextSecondary
                // One interaction source per chip, remembered inside the loop at the same position
                // each time.
                val interactionSource = remember { MutableInteractionSource() }
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(12.dp))
                        .background(containerColor, RoundedCornerShape(12.dp))
                        .border(1.dp, borderColor, RoundedCornerShape(12.dp))
                        .clickable(interactionSource = interactionSource, indication = null) {
                            // The reconnect flag is the isConnected value from this composition;
                            // the chip's selected state changes only after the saved prefs
                            // re-emit.
                            scope.launch {
                                applyAccelProfileAndReconnect(context, profile, isConnected, vpnReconnectedHint)
                            }
                        }
                        .padding(vertical = 10.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // Themed glyph above each chip — distinguishes profiles at a glance.
                        Text(
                            text = when (profile) {
                                // Each profile has its own glyph above the label; the CUSTOM case
                                // never appears here since only presets are listed.
                                AccelProfile.TURBO -> "⚡"
                                AccelProfile.GAMING -> "🎯"
                                AccelProfile.CUSTOM -> "✎"
                                AccelProfile.BALANCED -> "⚖"
                            },
                            color = labelColor,
                            fontSize = 14.sp
                        )
                        Spacer(Modifier.height(4.dp))
                        // maxLines = 1 keeps the three chips the same height when a label is long.
                        Text(
                            language.accelProfileLabel(profile),
                            color = labelColor,
                            fontSize = 11.sp,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                            fontFamily = Exo2Family,
                            maxLines = 1
                        )
                    }
                }
            }
        }

        // Only for CUSTOM is the raw state spelled out. Example: stored "reality" with multipath
        // off reads "Current: REALITY · multipath off".
        if (currentProfile == AccelProfile.CUSTOM) {
            Spacer(Modifier.height(8.dp))
            Text(
                pick(
                    language,
                    "Current: ${savedProtocolId.uppercase()} · multipath ${if (savedMultipath) "on" else "off"}",
                    "Текущий: ${savedProtocolId.uppercase()} · multipath ${if (savedMultipath) "вкл" else "выкл"}",
                    "当前：${savedProtocolId.uppercase()} · 多路径${if (savedMultipath) "开" else "关"}"
                ),
                color = appTextMuted,
                fontSize = 10.sp,
                fontFamily = Exo2Family,
                modifier = Modifier.padding(top = 2.dp)
            )
        }
    }
}

/**
 * The pending flag is held in a Compose MutableState, so it survives recomposition but not the
 * sheet leaving composition.
 */
private fun readPendingLocation(state: MutableState<Boolean>): Boolean = state.value

private fun writePendingLocation(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Handles the permission launcher's result: Wi-Fi auto-connect is turned on only if the grant
 * arrived and a request marked itself pending.
 */
private fun onLocationPermissionResult(
    scope: CoroutineScope,
    state: MutableState<Boolean>,
    context: Context,
    granted: Boolean
) {
    // Both must hold: a grant with no pending request, or a denial with one, changes no setting.
    if (granted && readPendingLocation(state)) {
        scope.launch {
            updateAutoConnectWifi(context, true)
        }
    }
    // Always cleared afterwards, so a later grant from some other path cannot switch Wi-Fi
    // auto-connect on.
    writePendingLocation(state, false)
}

/**
 * Records whether a grant should resume enabling Wi-Fi auto-connect, shows an explanation and
 * launches the system permission request.
 */
internal fun requestLocationPermissionForWifi(
    scope: CoroutineScope,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    state: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    language: AppLanguage,
    resumeAfterGrant: Boolean = false
) {
    // Set before launching so the result callback already sees it when the permission reply comes
    // back.
    writePendingLocation(state, resumeAfterGrant)
    // Explains the request while the system permission dialog is shown.
    scope.launch {
        // showSnackbar suspends until the message is dismissed, so it runs in its own coroutine
        // and does not hold up the launch below.
        snackbarHostState.showSnackbar(
            pick(
                language,
                "Location permission is required to read the Wi-Fi name.",
                "Нужно разрешение геолокации чтобы читать Wi-Fi название.",
                "读取 Wi\u2011Fi 名称需要位置权限。",
            )
        )
    }
    // The same permission string that hasLocationPermission checks.
    launcher.launch("android.permission.ACCESS_FINE_LOCATION")
}

/**
 * "auto" and "prism2" both show as Auto, and the two relay ids share one label; PRISM names are
 * not translated, and any other id uses the catalog name.
 */
private fun localizedProtocolName(
    language: AppLanguage,
    id: String,
    fallback: String
): String = when (id) {
    "auto" ->
        pick(
            language,
            "Auto",
            "Авто",
            "自动",
        )
    "prism2" ->
        pick(
            language,
            "Auto",
            "Авто",
            "自动",
        )
    "xhttp" -> "PRISM Air"
    "reality" -> "PRISM Mirror"
    "quic-obfs" -> "PRISM Flux"
    "prism-ssh" -> "PRISM Shell"
    "shadow-tls" -> "PRISM Shadow"
    "prism-bolt" -> "PRISM Bolt"
    "bypass-relay", "sc-poll" ->
        pick(
            language,
            "Block bypass",
            "Обход блокировки",
            "封锁绕过",
        )
    else -> fallback
}

/**
 * Ids without a case here, such as "prism2", "prism-ssh" and "prism-bolt", use the catalog
 * description; if that is blank, PrismDropdown shows no description line.
 */
private fun localizedProtocolDescription(
    language: AppLanguage,
    id: String,
    fallback: String
): String = when (id) {
    "auto" ->
        pick(
            language,
            "Lets the app choose the fastest stable route.",
            "Приложение само выбирает самый быстрый стабильный маршрут.",
            "让应用自动选择最快且稳定的路线。",
        )
    "xhttp" ->
        pick(
            language,
            "Split HTTP over Reality for aggressive DPI networks.",
            "Split HTTP поверх Reality для агрессивного DPI.",
            "用于强 DPI 网络的 Split HTTP over Reality。",
        )
    "reality" ->
        pick(
            language,
            "Reality-style TCP mirror path with mux by default.",
            "Reality-style TCP mirror path с mux по умолчанию.",
            "默认启用 mux 的 Reality-style TCP mirror path。",
        )
    "quic-obfs" ->
        pick(
            language,
            "Post-quantum Reality-obfuscated QUIC carrier for UDP-friendly networks.",
            "Post-quantum Reality-маскированный QUIC-carrier для сетей, где UDP проходит стабильно.",
            "用于 UDP 稳定网络的后量子 Reality 混淆 QUIC carrier。",
        )
    "shadow-tls" ->
        pick(
            language,
            "TLS camouflage over TCP.",
            "TLS-маскировка поверх TCP.",
            "基于 TCP 的 TLS 伪装。",
        )
    "bypass-relay", "sc-poll" ->
        pick(
            language,
            "Helps the app stay connected when direct VPN is blocked.",
            "Помогает приложению оставаться на связи, когда прямой VPN заблокирован.",
            "在直连 VPN 被封锁时帮助应用保持连接。",
        )
    else -> fallback
}

// Lists launchable apps (one entry per package, excluding this app) for the split-tunnel picker.
private suspend fun loadSplitTunnelApps(
    context: Context
): List<SplitTunnelAppEntry> {
    // Package queries and label loading block, so they run on the IO dispatcher.
    return withContext(Dispatchers.IO) {
        val packageManager = context.packageManager
        // Only activities with MAIN and LAUNCHER are listed, so apps without a launcher icon do
        // not appear.
        val intent = Intent("android.intent.action.MAIN", null)
        intent.addCategory("android.intent.category.LAUNCHER")
        // One app can have several launcher activities, hence distinctBy on package name; the
        // app's own package is dropped, and the label sort is redone by the dialog anyway.
        packageManager.queryIntentActivities(intent, 0)
            .asSequence()
            .map { it.activityInfo.applicationInfo }
            .distinctBy { it.packageName }
            .filter { it.packageName != context.packageName }
            .map { info ->
                SplitTunnelAppEntry(info.packageName, packageManager.getApplicationLabel(info).toString())
            }
            .sortedBy { it.label.lowercase() }
            .toList()
    }
}

// Reconnects the VPN service with the saved settings; a non-blank override host takes
// precedence over the selected server.
suspend fun restartVpnForSettingsChange(
    context: Context,
    toastMessage: String,
    serverOverrideHost: String? = null
) {
    // The application context keeps the service intent from holding an Activity; each pref below
    // is read once with first().
    val appContext = context.applicationContext
    val protocol = VpnPrefs.getProtocol(appContext).first()
    val wrapper = VpnPrefs.getWrapper(appContext).first()
    val ruRelay = VpnPrefs.getRuRelay(appContext).first()
    val multipathEnabled = VpnPrefs.getMultipathEnabled(appContext).first()
    val selectedServer = VpnPrefs.getSelectedServer(appContext).first()
    // The stored protocol and relay pair is normalized first, because the wrapper is derived from
    // the normalized protocol and route, not the raw prefs.
    val normalizeSelections = TransportCatalog.normalizeSelections(
        protocol,
        ruRelay
    )
    val normalizeWrapper = TransportCatalog.normalizeWrapper(
        normalizeSelections.protocolId,
        normalizeSelections.routeId,
        wrapper
    )
    // An explicit intent to the VPN service with the CONNECT action; settings_restart marks it as
    // a reconnect after a settings change.
    val intent = Intent(appContext, EZclubVpnService::class.java)
    intent.setAction("club.telvilix.vpn.CONNECT")
    intent.putExtra("settings_restart", true)
    intent.putExtra("protocol", normalizeSelections.protocolId)
    intent.putExtra("wrapper", normalizeWrapper)
    intent.putExtra("route", normalizeSelections.routeId)
    intent.putExtra("multipath", multipathEnabled)
    // Host precedence: a non-blank override wins, then a non-blank selected server. Example:
    // override "" and selected "nl" gives "nl"; if both are blank, no server extra is sent.
    val host = serverOverrideHost?.takeIf { it.isNotBlank() }
        ?: selectedServer.takeIf { it.isNotBlank() }
    if (host != null) {
        intent.putExtra("server", host)
    }
    // On API 26 and later this starts the service in the foreground state, and the service must
    // then call startForeground promptly.
    ContextCompat.startForegroundService(
        appContext,
        intent
    )
    // 0 is Toast.LENGTH_SHORT. The toast uses the caller's context, and Toast.makeText needs a
    // thread with a Looper, such as the main thread.
    Toast.makeText(
        context,
        toastMessage,
        0
    ).show()
}

// ── Cards of the settings sheet ──────────────────────────────────────────────

// Amber warning at the top of the advanced tab.
@Composable
internal fun advancedWarningContent(text: String) {
    // Plain 12sp text with 14dp padding; the surrounding warning styling is up to the caller.
    Text(text, modifier = Modifier.padding(14.dp), color = appTextPrimary, fontSize = 12.sp, lineHeight = 16.sp, fontFamily = Exo2Family)
}

// Shown while connected: the settings above apply on the next connect.
@Composable
internal fun reconnectNoticeContent(color: Color, text: String) {
    // The caller picks the colour, so the same notice can be styled for different states.
    Text(text, modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp), color = color, fontSize = 12.sp, fontWeight = FontWeight.Medium, fontFamily = Exo2Family)
}

// The sheet's protocol dropdown: the same choice as on the settings tab.
@Composable
internal fun protocolCardContent(
    label: String,
    availableProtocols: List<ProtocolOption>,
    normalizedSelection: NormalizedSelection,
    scope: CoroutineScope,
    context: Context,
    isConnected: Boolean,
    appLanguage: AppLanguage,
) {
    // Same option mapping and select handler as SettingsScreen's protocol card, so both places
    // store the choice the same way.
    PrismDropdown(
        title = label,
        options = availableProtocols.map {
            PrismDropdownOption(it.id, localizedProtocolName(appLanguage, it.id, it.name), localizedProtocolDescription(appLanguage, it.id, it.desc))
        },
        selectedId = normalizedSelection.protocolId,
        onSelect = { scope.launch { setProtocolAndReconnect(context, it, isConnected, appLanguage) } }
    )
}

// DNS provider chips and, for "custom", the server list with its Save button.
@Composable
internal fun ColumnScope.dnsCardContent(
    appLanguage: AppLanguage,
    customDnsDraft: MutableState<String>,
    scope: CoroutineScope,
    context: Context,
    dnsProvider: State<String>,
    customDns: State<String>,
) {
    // Unlike SettingsScreen, the "Current:" prefix here is localized.
    Text(
        pick(appLanguage, "Current: ", "Сейчас: ", "当前：") + dnsDisplayName(dnsProvider.value, customDns.value),
        color = appTextSecondary, fontSize = 12.sp, fontFamily = Exo2Family,
        modifier = Modifier.padding(bottom = 8.dp)
    )
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each chip triggers its provider's update object on the given scope, just as on
        // SettingsScreen.
        PrismDnsChip("Cloudflare", "1.1.1.1", dnsProvider.value == "cloudflare", Modifier.weight(1f)) {
            scope.launch { CloudflareDnsUpdate(context)() }
        }
        PrismDnsChip("Google", "8.8.8.8", dnsProvider.value == "google", Modifier.weight(1f)) {
            scope.launch { GoogleDnsUpdate(context)() }
        }
    }
    Spacer(Modifier.height(8.dp))
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        PrismDnsChip("AdGuard", "94.140.14.14", dnsProvider.value == "adguard", Modifier.weight(1f)) {
            scope.launch { AdguardDnsUpdate(context)() }
        }
        PrismDnsChip("Custom", customDns.value.ifBlank { "1.1.1.1" }, dnsProvider.value == "custom", Modifier.weight(1f)) {
            scope.launch { CustomDnsUpdate(context)() }
        }
    }
    // The server list field and Save button appear only while the stored provider is "custom".
    if (dnsProvider.value == "custom") {
        Spacer(Modifier.height(10.dp))
        // Edits go only to the draft; nothing is stored until Save passes validation.
        OutlinedTextField(
            value = customDnsDraft.value,
            onValueChange = { customDnsDraft.value = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text(pick(appLanguage, "DNS servers (comma-separated)", "DNS-серверы (через запятую)", "DNS 服务器（逗号分隔）")) },
        )
        Spacer(Modifier.height(8.dp))
        Button(
            onClick = {
                // Saved as VpnPrefs stores it (the first two entries); each must be an IP address.
                val servers = VpnPrefs.normalizeCustomDns(customDnsDraft.value)
                if (servers.isEmpty() || !servers.split(',').all(::isDnsAddress)) {
                    Toast.makeText(
                        context,
                        pick(appLanguage, "Enter DNS server IP addresses, e.g. 1.1.1.1", "Введите IP-адреса DNS-серверов, например 1.1.1.1", "请输入 DNS 服务器的 IP 地址，例如 1.1.1.1"),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    // After the save, the stored value changes, and SettingsSheet resets the draft
                    // to that normalized form through its remember key.
                    scope.launch { VpnPrefs.setCustomDns(context, servers) }
                }
            },
            shape = RoundedCornerShape(12.dp),
            colors = prismPrimaryButtonColors(),
        ) {
            SaveButtonLabel(appLanguage)
        }
    }
}

// An IPv4 address, or an IPv6 literal; host names are not DNS servers the tunnel can use.
private fun isDnsAddress(value: String): Boolean =
    Patterns.IP_ADDRESS.matcher(value).matches() ||
        (':' in value && runCatching { InetAddress.getByName(value) is Inet6Address }.getOrDefault(false))

// The permission notes and the bundled legal pages (ids as assets/legal/<id>.html).
@Composable
internal fun aboutCardContent(appLanguage: AppLanguage, onOpenLegal: (String) -> Unit) {
    // The permission note comes first, then the legal rows.
    PermissionJustificationBlock(appLanguage)
    Spacer(Modifier.height(8.dp))
    val inApp = pick(appLanguage, "Opens in the app", "Открывается в приложении", "在应用内打开")
    // Each row has an action, so each shows "Open"; the id passed is the one onOpenLegal resolves.
    PrismExternalLinkRow(pick(appLanguage, "Terms of Service", "Условия использования", "服务条款"), inApp) { onOpenLegal("terms") }
    PrismExternalLinkRow(pick(appLanguage, "Privacy Policy", "Политика конфиденциальности", "隐私政策"), inApp) { onOpenLegal("privacy") }
    PrismExternalLinkRow(pick(appLanguage, "Acceptable Use Policy", "Правила использования", "可接受使用政策"), inApp) { onOpenLegal("aup") }
}
