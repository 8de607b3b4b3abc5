package club.telvilix.vpn.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import club.telvilix.vpn.data.RemoteServerCatalog
import club.telvilix.vpn.data.TransportCatalog
import club.telvilix.vpn.data.VpnPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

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
    onDnsChange: (String) -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The sheet opens fully expanded, with no half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Current values
    val language = LocalAppLanguage.current
    // Each initial value is only a first-frame placeholder until the stored flow emits.
    val themeMode by VpnPrefs.getThemeMode(context).collectAsState(initial = "auto")
    val appLanguage by VpnPrefs.getLanguage(context).collectAsState(initial = "en")
    val autoConnect by VpnPrefs.getAutoConnect(context).collectAsState(initial = false)
    val autoConnectWifi by VpnPrefs.getAutoConnectWifi(context).collectAsState(initial = false)
    val killSwitch by VpnPrefs.getKillSwitch(context).collectAsState(initial = false)
    val shadowPath by VpnPrefs.getShadowPathEnabled(context).collectAsState(initial = false)
    val trustedSsids by VpnPrefs.getTrustedSsids(context).collectAsState(initial = emptySet())
    val dnsProvider by VpnPrefs.getDnsProvider(context).collectAsState(initial = "cloudflare")
    val customDns by VpnPrefs.getCustomDns(context).collectAsState(initial = "")
    val blockAds by VpnPrefs.getBlockAds(context).collectAsState(initial = false)
    // Unlike the other toggles, this placeholder is on.
    val bypassRu by VpnPrefs.getBypassRu(context).collectAsState(initial = true)
    val splitTunnelMode by VpnPrefs.getSplitTunnelMode(context).collectAsState(initial = "off")
    val splitTunnelApps by VpnPrefs.getSplitTunnelApps(context).collectAsState(initial = emptySet())
    val protocol by VpnPrefs.getProtocol(context).collectAsState(initial = "auto")
    val ruRelay by VpnPrefs.getRuRelay(context).collectAsState(initial = "off")
    val ipStack by VpnPrefs.getIpStack(context).collectAsState(initial = "ipv4")

    val config = LocalConfiguration.current
    // Either limit is enough, for example a 360x640 dp screen counts as tiny because 640 < 700.
    val isTinyScreen = config.screenHeightDp < 700 || config.screenWidthDp < 360

    // Localized labels
    val sTitle = pick(language, "Settings", "Настройки", "设置")
    val sGeneral = pick(language, "General", "Обычные", "常规")
    val sAdvanced = pick(language, "Advanced", "Продвинутые", "高级")
    val sAppearance = pick(language, "Appearance", "Оформление", "外观")
    val sTheme = pick(language, "Theme", "Тема оформления", "主题")
    val sLanguage = pick(language, "Language", "Язык", "语言")
    val sAppLanguage = pick(language, "App language", "Язык приложения", "应用语言")
    val sConnection = pick(language, "Connection", "Подключение", "连接")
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
    val sSplitTunnel = pick(language, "Split tunneling", "Split tunneling", "分流")
    val sSplitTunnelSub = pick(language, "Banks and carriers go direct", "Банки и операторы — напрямую", "银行与运营商直连")
    val sSplitTunnelDesc = pick(language, "Banking and carrier apps bypass the VPN.", "Банковские и операторские приложения без VPN", "银行和运营商应用不走 VPN。")
    val sReconnect = pick(language, "Reconnect to apply settings", "Переподключитесь для применения настроек", "重新连接以应用设置")
    val sPrismVpn = pick(language, "PRISMVPN · Settings", "PRISMVPN · Настройки", "PRISMVPN · 设置")

    // UI state
    val selectedTabIndex = rememberSaveable { mutableIntStateOf(0) }
    val showSplitTunnelPicker = remember { mutableStateOf(false) }
    // Null means the picker has not saved anything in this composition, so the saved set is shown.
    // After a save it holds the new set right away, before the background write reaches the
    // preferences flow. It is never set back to null here, so later outside changes to the saved
    // apps are not shown while this sheet stays composed.
    var splitTunnelDraftApps by remember { mutableStateOf<Set<String>?>(null) }
    val initialDnsCsv = customDns.ifBlank { "1.1.1.1,1.0.0.1" }
    // Keyed on customDns, so any change to the stored value throws away an unsaved edit. On the
    // first frame customDns is the "" placeholder, so the draft starts as the default pair and
    // resets once the stored value arrives.
    val dnsCsvDraft = remember(customDns) { mutableStateOf(initialDnsCsv) }
    val showRestartHint = remember { mutableStateOf(false) }
    val snackbarHostState = remember { SnackbarHostState() }

    // Registered on every composition, as the launcher API requires. The result goes to
    // onPermissionResult.
    val permLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        onPermissionResult(scope, showRestartHint, context, granted)
    }

    val currentProtocolRelay = remember(protocol, ruRelay) {
        TransportCatalog.normalizeSelections(protocol, ruRelay)
    }
    val selectedServerId by VpnPrefs.getSelectedServer(context).collectAsState(initial = "nl")
    // Recomputed only when the selected id changes, and it reads the catalog's value at that
    // moment. An id not found in the catalog yields an empty list, so no protocol is filtered out.
    val disabledForServer = remember(selectedServerId) {
        val server = RemoteServerCatalog.servers.value.firstOrNull { it.id == selectedServerId }
        server?.disabledTransports ?: emptyList()
    }
    // Drops any protocol the selected server lists as disabled, matching on the protocol id.
    val availableRuProtocols = remember(ruRelay, disabledForServer) {
        TransportCatalog.availableProtocols(ruRelay).filter { it.id !in disabledForServer }
    }
    // Prefer the local draft so the dialog reopens with the set just picked, even if the stored
    // write has not landed yet.
    val draftSplitTunnelApps = splitTunnelDraftApps ?: splitTunnelApps
    val surfaceColor = Color(if (isNight()) 0xFF0A0E27 else 0xFFE0F2FE)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = surfaceColor,
        dragHandle = { BottomSheetDefaults.DragHandle() },
        content = {
            SettingsSheetContent(
                isTinyScreen = isTinyScreen,
                sTitle = sTitle,
                sAppearance = sAppearance,
                sLanguage = sLanguage,
                sConnection = sConnection,
                language = language,
                scope = scope,
                context = context,
                sCustomMode = sCustomMode,
                sProtocolHint = sProtocolHint,
                sProtocol = sProtocol,
                dnsProtocolLabel = "DNS",
                sSplitTunnel = sSplitTunnel,
                isActive = isActive,
                sPrismVpn = sPrismVpn,
                snackbarHostState = snackbarHostState,
                sGeneral = sGeneral,
                sAdvanced = sAdvanced,
                selectedTabIndex = selectedTabIndex,
                sTheme = sTheme,
                themeMode = themeMode,
                sAppLanguage = sAppLanguage,
                appLanguage = appLanguage,
                permLauncher = permLauncher,
                sSplitTunnelSub = sSplitTunnelSub,
                sSplitTunnelDesc = sSplitTunnelDesc,
                autoConnect = autoConnect,
                killSwitch = killSwitch,
                autoConnectWifi = autoConnectWifi,
                showRestartHint = showRestartHint,
                blockAds = blockAds,
                bypassRu = bypassRu,
                trustedSsids = trustedSsids,
                onDnsChange = onDnsChange,
                sAdvancedHint = sAdvancedHint,
                availableRuProtocols = availableRuProtocols,
                currentProtocolRelay = currentProtocolRelay,
                dnsCsvDraft = dnsCsvDraft,
                dnsProvider = dnsProvider,
                customDns = customDns,
                splitTunnelMode = splitTunnelMode,
                draftSplitTunnelApps = draftSplitTunnelApps,
                showSplitTunnelPicker = showSplitTunnelPicker,
                sReconnect = sReconnect
            )
        }
    )

    // Drawn after the sheet, outside its content.
    if (showSplitTunnelPicker.value) {
        // Has no keys because it captures only the state holder, which stays the same across
        // recompositions.
        val onDismissSplitTunnel = remember { { showSplitTunnelPicker.value = false } }
        // Keyed on scope and context so the lambda never holds a stale scope or context.
        val onSplitTunnelSave = remember(scope, context) { { selected: Set<String> ->
            splitTunnelDraftApps = selected
            // The write runs on IO to keep disk work off the main thread. It belongs to this
            // composition's scope, so it is cancelled if the sheet leaves composition first.
            scope.launch(Dispatchers.IO) {
                VpnPrefs.setSplitTunnelApps(context, selected)
            }
            // The dialog closes without waiting for the write to finish.
            showSplitTunnelPicker.value = false
        } }
        
        SplitTunnelAppsDialog(
            selectedPackages = draftSplitTunnelApps,
            onDismiss = onDismissSplitTunnel,
            onSave = onSplitTunnelSave
        )
    }
}

/**
 * The whole card is the click target. The value is shown in the accent color and monospace.
 */
@Composable
private fun SettingsRow(title: String, value: String, onClick: () -> Unit) {
    val accent = MaterialTheme.colorScheme.primary
    val cs = MaterialTheme.colorScheme
    RosetteCard(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(title, fontSize = 15.sp, color = cs.onSurface, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(3.dp))
                Text(value, fontSize = 12.sp, color = accent, fontFamily = FontFamily.Monospace)
            }
            Text("›", fontSize = 20.sp, color = cs.onSurfaceVariant)
        }
    }
}

/**
 * The card opens a dropdown anchored to it. Picking an option calls onSelect and then closes the
 * menu.
 */
@Composable
fun SettingsRowPicker(
    title: String,
    value: String,
    options: List<String>,
    onSelect: (String) -> Unit
) {
    var expanded by remember { mutableStateOf(false) }
    val accent = MaterialTheme.colorScheme.primary
    val cs = MaterialTheme.colorScheme
    
    RosetteCard(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { expanded = true }
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(title, fontSize = 15.sp, color = cs.onSurface, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(3.dp))
                Text(value, fontSize = 12.sp, color = accent, fontFamily = FontFamily.Monospace)
            }
            // The arrow turns 180 degrees while the menu is open.
            Text("⌄", fontSize = 18.sp, color = cs.onSurfaceVariant,
                modifier = Modifier.graphicsLayer { rotationZ = if (expanded) 180f else 0f })
        }
        
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option, fontSize = 14.sp) },
                    onClick = {
                        onSelect(option)
                        expanded = false
                    },
                    trailingIcon = if (option == value) {
                        { Text("✓", color = accent) }
                    } else null,
                )
            }
        }
    }
}

/**
 * Maps the current theme colors onto HapticSwitchRow's parameters, leaving the card itself
 * transparent.
 */
@Composable
fun SettingsSwitchRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    val context = LocalContext.current
    val cs = MaterialTheme.colorScheme
    HapticSwitchRow(
        title = title,
        subtitle = subtitle,
        checked = checked,
        onCheckedChange = onCheckedChange,
        roseGold = cs.primary,
        teal = cs.secondary,
        card = androidx.compose.ui.graphics.Color.Transparent,
        cardEl = cs.surface,
        textPrimary = cs.onSurface,
        textSecondary = cs.onSurfaceVariant,
        context = context,
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * Case-insensitive substring match; the first match wins, so order matters if a name contains two
 * countries. Anything unmatched gets the globe.
 */
private fun serverFlag(s: String) = when {
    s.contains("Netherlands", ignoreCase = true) -> "🇳🇱"
    s.contains("Germany",     ignoreCase = true) -> "🇩🇪"
    s.contains("Finland",     ignoreCase = true) -> "🇫🇮"
    else -> "🌐"
}
