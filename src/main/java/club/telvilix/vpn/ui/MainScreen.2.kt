package club.telvilix.vpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import club.telvilix.vpn.BuildConfig
import club.telvilix.vpn.data.ProfileRepository
import club.telvilix.vpn.data.SubscriptionManager
import club.telvilix.vpn.data.TransportCatalog
import club.telvilix.vpn.data.VpnPrefs
import club.telvilix.vpn.data.VpnProfile
import club.telvilix.vpn.data.parseVlessUri
import club.telvilix.vpn.data.warmServerPings
import club.telvilix.vpn.vpn.VpnRuntimeBridge
import club.telvilix.vpn.vpn.VpnStateHolder
import club.telvilix.vpn.vpn.VpnState as ServiceVpnState
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Palette held in plain fields, not Compose state: writing them does not by itself trigger
 * recomposition, so readers see new colours only when they next recompose.
 */
object AppColors {
    var bgDark: Color = Color(0xFF0D1117)
    var bgCard: Color = Color(0xFF111827)
    var accentBlue: Color = Color(0xFF00D9FF)
    var accentGreen: Color = Color(0xFF00E5A0)
    var textPrimary: Color = Color(0xFFFFFFFF)
    var textSecondary: Color = Color(0xFFAAAAAA)
    var borderSubtle: Color = Color(0xFF1E2D42)
    var errorRed: Color = Color(0xFFFF4444)
    var isDark: Boolean = true

    /**
     * Any mode other than "dark" or "light" (including the "system" default) follows systemDark.
     */
    fun applyTheme(mode: String, systemDark: Boolean) {
        val dark = when (mode) {
            "dark" -> true
            "light" -> false
            else -> systemDark
        }
        isDark = dark
        if (dark) {
            bgDark = Color(0xFF0D1117)
            bgCard = Color(0xFF111827)
            accentBlue = Color(0xFF00D9FF)
            accentGreen = Color(0xFF00E5A0)
            textPrimary = Color(0xFFFFFFFF)
            textSecondary = Color(0xFFAAAAAA)
            borderSubtle = Color(0xFF1E2D42)
            errorRed = Color(0xFFFF4444)
        } else {
            bgDark = Color(0xFFF0F4FF)
            bgCard = Color(0xFFFFFFFF)
            accentBlue = Color(0xFF0055CC)
            accentGreen = Color(0xFF0A8A5A)
            textPrimary = Color(0xFF0A0F1E)
            textSecondary = Color(0xFF4A5568)
            borderSubtle = Color(0xFFE2E8F0)
            errorRed = Color(0xFFCC0000)
        }
    }
}

/**
 * Getters rather than stored vals, so every read returns the palette chosen by the latest
 * applyTheme call instead of the values captured at file load.
 */
private val bgDark get() = AppColors.bg
private val bgCard get() = AppColors.surface1
private val accentBlue get() = AppColors.accent
private val accentGreen get() = AppColors.green
private val textPrimary get() = AppColors.textPrimary
private val textSecondary get() = AppColors.textSecondary
private val borderSubtle get() = AppColors.border
private val errorRed get() = AppColors.red

private val isDark get() = AppColors.isDark
/**
 * Rebuilt on each read so the gradient follows the current isDark.
 */
private val PrismGradientBrush: Brush
    get() = Brush.horizontalGradient(
        if (isDark) listOf(Color(0xFF00D9FF), Color(0xFF00E5A0), Color(0xFF7C5CFC))
        else listOf(Color(0xFF0055CC), Color(0xFF0A8A5A), Color(0xFF6B3FD4))
    )

@Composable
fun MainScreen(
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
    onImportKey: (String) -> Unit,
    onClose: () -> Unit = {},
    openServersSignal: Int = 0,
) {
    val ctx = LocalContext.current
    val appScope = rememberCoroutineScope()

    // Read once when MainScreen enters composition, so the first frame can show the last known
    // service state before the state flow delivers a live value.
    val eagerSnapshot = remember { VpnStateHolder.current(ctx) }

    // ---- Тема и язык ----
    val savedThemeId by VpnPrefs.getThemeMode(ctx)
        .collectAsState(initial = "system")
    val savedLangId by VpnPrefs.getLanguage(ctx)
        .collectAsState(initial = "en")
    val appLang by remember(savedLangId) { derivedStateOf { AppLanguage.fromId(savedLangId) } }
    LaunchedEffect(appLang) { AppLocale.current = appLang }

    val sysDark = isSystemInDarkTheme()
    // Runs after the composition in which the theme or system mode changed, so that pass still
    // draws with the previous palette.
    LaunchedEffect(savedThemeId, sysDark) { AppColors.applyTheme(savedThemeId, sysDark) }

    // ---- Навигация ----
    var tabId by rememberSaveable { mutableStateOf("HOME") }
    // The tab is saved by name; an unknown name falls back to HOME instead of throwing.
    val tab = remember(tabId) { runCatching { AppTab.valueOf(tabId) }.getOrDefault(AppTab.HOME) }

    // Последнее известное состояние сервиса — для UI до прихода живого состояния
    var restoredStateId by rememberSaveable { mutableStateOf(cachedUiStateId(eagerSnapshot.state)) }
    var restoredServer by rememberSaveable { mutableStateOf(cachedUiServer(eagerSnapshot.state)) }
    var allowRestoredUiState by rememberSaveable { mutableStateOf(true) }
    val liveVpnState by VpnStateHolder.state.collectAsState()

    // Кэшированное состояние допускается только первые 2.5 секунды
    LaunchedEffect(Unit) {
        // Once this flips to false, the value is saved, so a later restart of this effect leaves
        // it false and the cached state is not used again.
        delay(2500L)
        allowRestoredUiState = false
    }

    val uiVpnState by remember(liveVpnState, restoredStateId, restoredServer, allowRestoredUiState) {
        derivedStateOf {
            // The cached state is used only while the live state is still Idle and the 2.5 s
            // window is open. Any other live state is shown as is.
            if (allowRestoredUiState && liveVpnState == ServiceVpnState.Idle) {
                cachedUiState(ctx, restoredStateId, restoredServer)
            } else {
                liveVpnState
            }
        }
    }

    val vpnTelemetry by VpnStateHolder.telemetry.collectAsState()

    // Состояние сервиса сводится к трём состояниям UI
    val effectiveVpnState by remember(uiVpnState) {
        derivedStateOf {
            // Disconnecting counts as CONNECTING, so the UI treats both transitions as busy. Idle
            // and Error both map to DISCONNECTED.
            when (uiVpnState) {
                is ServiceVpnState.Connected -> VpnState.CONNECTED
                is ServiceVpnState.Connecting, ServiceVpnState.Disconnecting -> VpnState.CONNECTING
                else -> VpnState.DISCONNECTED
            }
        }
    }

    // ---- Prewarm пингов в фоне ----
    // Пока VPN не подключён — прогреваем пинги серверов каждые 25 секунд.
    LaunchedEffect(effectiveVpnState) {
        // Keyed on effectiveVpnState: a change cancels the running loop. When CONNECTED, no new
        // loop is started.
        if (effectiveVpnState == VpnState.CONNECTED) return@LaunchedEffect
        while (true) {
            // A failed warm-up is swallowed, so the loop keeps its 25 s cadence.
            runCatching { warmServerPings(ctx) }
            delay(25_000L)
        }
    }

    val savedVlessUri by VpnPrefs.getVlessUri(ctx).collectAsState(initial = null)
    // "nl" is shown only until the stored selection arrives.
    val selectedServerId by VpnPrefs.getSelectedServer(ctx).collectAsState(initial = "nl")
    val selectedServer by remember(selectedServerId) { derivedStateOf { resolveServerOption(selectedServerId) } }
    val isAutoMode by VpnPrefs.getAutoServer(ctx).collectAsState(initial = true)
    var serverName by rememberSaveable { mutableStateOf("") }

    var showSettings by rememberSaveable { mutableStateOf(false) }
    var showImport   by rememberSaveable { mutableStateOf(false) }
    var showProfilesSheet by rememberSaveable { mutableStateOf(false) }
    var showServers  by rememberSaveable { mutableStateOf(false) }

    var showPayment by rememberSaveable { mutableStateOf(false) }
    var paymentPlanId by rememberSaveable { mutableStateOf<String?>(null) }
    var showModePicker by rememberSaveable { mutableStateOf(false) }

    var legalPage by remember { mutableStateOf<String?>(null) }

    // ---- Мульти-профили ----
    var profiles by remember { mutableStateOf<List<VpnProfile>>(emptyList()) }

    // Внешний сигнал открывает список серверов на главной вкладке
    LaunchedEffect(openServersSignal) {
        if (openServersSignal > 0) {
            tabId = "HOME"
            showServers = true
        }
    }

    var activeProfileId by remember { mutableStateOf<String?>(null) }

    // Ключ в UI не показываем — только факт наличия.
    val hasVlessSaved by remember(savedVlessUri, profiles) {
        // Either a primary URI or at least one profile counts as a saved key.
        derivedStateOf { !savedVlessUri.isNullOrBlank() || profiles.isNotEmpty() }
    }

    // ---- Подписка ----
    var subRemainingMs by rememberSaveable { mutableStateOf(0L) }

    // Until prefs or the server answer, the subscription is shown as active only in ADMIN builds.
    var subActive    by rememberSaveable { mutableStateOf(BuildConfig.ADMIN) }
    var subStatus    by rememberSaveable { mutableStateOf("") }
    var subIsTrial   by rememberSaveable { mutableStateOf(false) }
    var promoUsed    by rememberSaveable { mutableStateOf(false) }
    var trialUsed    by rememberSaveable { mutableStateOf(false) }

    // ---- Протокол и маршрут ----
    var cachedProtocolId by rememberSaveable { mutableStateOf("auto") }
    var cachedRouteId by rememberSaveable { mutableStateOf("off") }
    // The first frame uses the last value saved on screen, not a fixed default, so the mode does
    // not flicker after recreation. It is refreshed at 303–304.
    val protocolId by VpnPrefs.getProtocol(ctx).collectAsState(initial = cachedProtocolId)
    val routeId by VpnPrefs.getRuRelay(ctx).collectAsState(initial = cachedRouteId)

    // Подписку отслеживаем только в кабинете или при открытой оплате
    val shouldObserveSubscription by remember(tab, showPayment) {
        derivedStateOf { tab == AppTab.CABINET || showPayment }
    }
    val transportSelection by remember(protocolId, routeId) {
        // Raw ids from prefs may form an unsupported pair; only the normalized pair feeds the mode
        // preset.
        derivedStateOf { TransportCatalog.normalizeSelections(protocolId, routeId) }
    }
    val currentMode by remember(transportSelection.protocolId, transportSelection.routeId) {
        derivedStateOf { resolveHomeModePreset(transportSelection.protocolId, transportSelection.routeId) }
    }

    val selectedServerName by remember(selectedServer, appLang, isAutoMode) {
        derivedStateOf {
            if (isAutoMode) pick(appLang, "Auto", "Авто", "自动")
            else selectedServer.displayName(appLang)
        }
    }
    val selectedServerBadge by remember(selectedServer, appLang) {
        derivedStateOf { selectedServer.statusLine(appLang) }
    }
    // При подключении — живой пинг, иначе кэшированный замер сервера
    val selectedServerLatencyMs by remember(selectedServerId, uiVpnState) {
        // A live ping from a Connected state wins; otherwise the server's cached measurement is
        // used.
        derivedStateOf {
            (uiVpnState as? ServiceVpnState.Connected)?.pingMs ?: selectedServer.cachedLatencyMs()
        }
    }

    // Проверяет подписку по ключу и обновляет её состояние на экране
    suspend fun checkSubscriptionByKey(key: String) {
        // A null result leaves the current subscription fields untouched. subStatus is never set
        // here.
        val status = fetchSubscriptionStatus(key) ?: return
        subActive = status.active
        subRemainingMs = status.remainingMs
        subIsTrial = status.isTrial
    }

    // Проверка подписки по сохранённому ключу.
    LaunchedEffect(savedVlessUri, shouldObserveSubscription) {
        if (!shouldObserveSubscription) return@LaunchedEffect
        // A blank or missing key skips the check. The effect restarts whenever the key or the
        // observation flag changes.
        val uri = savedVlessUri?.takeIf { it.isNotBlank() } ?: return@LaunchedEffect
        checkSubscriptionByKey(uri)
    }

    LaunchedEffect(Unit) {
        // Each collect suspends until cancelled, so each runs in its own child coroutine.
        launch { ProfileRepository.getProfiles(ctx).collect { profiles = it } }
        launch { ProfileRepository.getActiveProfileId(ctx).collect { activeProfileId = it } }
    }

    // Состояние подписки читаем из настроек, пока оно нужно на экране
    LaunchedEffect(shouldObserveSubscription) {
        // These collectors and syncs are children of this effect, so they are cancelled when
        // observation turns off and restarted when it turns back on.
        if (!shouldObserveSubscription) return@LaunchedEffect
        launch { SubscriptionManager.isActive(ctx).collect { subActive = it } }
        launch { SubscriptionManager.isTrial(ctx).collect { subIsTrial = it } }
        launch { SubscriptionManager.isPromoUsed(ctx).collect { promoUsed = it } }
        launch { SubscriptionManager.getSource(ctx).collect { subStatus = it } }
        launch { SubscriptionManager.getRemainingMs(ctx).collect { subRemainingMs = it } }
        launch { syncSubscription(ctx) }
        launch { syncPromo(ctx) }
    }

    // При изменении активного профиля обновляем отображаемое имя сервера:
    LaunchedEffect(savedVlessUri, profiles, activeProfileId, appLang) {
        val activeProfile = profiles.find { it.id == activeProfileId }
        val activeCfg = activeProfile?.vlessUri?.let { parseVlessUri(it) }
        val primaryCfg = savedVlessUri?.takeIf { it.isNotBlank() }?.let { parseVlessUri(it) }
        // The active profile's server name wins over the primary URI. It becomes empty when
        // neither URI parses.
        serverName = activeCfg?.let { appLang.resolveServerDisplayName(it) }
            ?: primaryCfg?.let { appLang.resolveServerDisplayName(it) }
            ?: ""
    }

    // Запоминаем состояние сервиса; без живого процесса VPN кэш сбрасывается
    LaunchedEffect(liveVpnState) {
        when (liveVpnState) {
            is ServiceVpnState.Connected, is ServiceVpnState.Connecting, ServiceVpnState.Disconnecting -> {
                // Any live non-idle state ends the restore window and overwrites the saved cache,
                // so later recreation restores this state.
                allowRestoredUiState = false
                restoredStateId = cachedUiStateId(liveVpnState)
                restoredServer = cachedUiServer(liveVpnState)
            }
            ServiceVpnState.Idle, is ServiceVpnState.Error -> {
                // The cache is cleared only when no VPN process is reported alive. Otherwise the
                // last cached state is kept.
                if (!VpnRuntimeBridge.isVpnProcessAlive(ctx)) {
                    restoredStateId = "DISCONNECTED"
                    restoredServer = ""
                }
            }
        }
    }

    LaunchedEffect(protocolId) { cachedProtocolId = protocolId }
    LaunchedEffect(routeId) { cachedRouteId = routeId }

    // Провайдим язык вниз по дереву композиции
    CompositionLocalProvider(LocalAppLanguage provides appLang) {
        // The outer Box lets LegalViewer draw over the whole Column, tab bar included.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(bgDark),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {

                // ---- Контент ----
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    when (tab) {
                        AppTab.HOME -> HomeScreen(
                            uiVpnState,
                            vpnTelemetry,
                            hasVlessSaved,
                            currentMode,
                            selectedServerName,
                            if (isAutoMode) "⚡" else selectedServer.flag,
                            selectedServerBadge,
                            selectedServerLatencyMs,
                            onConnect,
                            onDisconnect,
                            { showImport = true },
                            { showServers = true },
                            { showModePicker = true },
                            tab,
                            { tabId = it.name },
                            { showSettings = true }
                        )
                        AppTab.DIAGNOSTICS -> DiagnosticsScreen(
                            { showSettings = true }
                        )

                        AppTab.SHIELD -> ShieldScreen(
                            { showSettings = true }
                        )
                        AppTab.SUBSCRIPTION -> SubscriptionScreen(
                            { showSettings = true }
                        )
                        AppTab.CABINET -> CabinetScreen(
                            subActive,
                            subRemainingMs,
                            subStatus,
                            subIsTrial,
                            profiles,
                            { showProfilesSheet = true },
                            { tabId = "SUBSCRIPTION" },
                            vpnTelemetry.totalDownBytes,
                            vpnTelemetry.totalUpBytes,
                            "member@app.example",
                            { showSettings = true },
                        )
                        AppTab.SETTINGS -> SettingsScreen(
                            { showImport = true },
                            effectiveVpnState == VpnState.CONNECTED,
                            currentMode,
                            { preset -> appScope.launch { applyModePreset(ctx, preset, effectiveVpnState, appLang) } }
                        )
                    }
                }

                // Тап-бар внизу (наша панель)
                PrismTabBar(AppColors.isDark, tab, { tabId = it.name })

                if (showSettings) {
                    SettingsSheet(
                        { showSettings = false },
                        { showSettings = false; showImport = true },
                        effectiveVpnState == VpnState.CONNECTED,
                        currentMode,
                        { preset -> appScope.launch { applyModePreset(ctx, preset, effectiveVpnState, appLang) } },
                        { page ->
                            showSettings = false
                            legalPage = page
                        }
                    )
                }

                if (showModePicker) {
                    ModeSelectionSheet(
                        currentMode,
                        { preset ->
                            showModePicker = false
                            appScope.launch { applyModePreset(ctx, preset, effectiveVpnState, appLang) }
                        },
                        { showModePicker = false }
                    )
                }

                if (showImport) {
                    ImportKeyDialog(
                        { showImport = false },
                        { uri ->
                            if (effectiveVpnState == VpnState.CONNECTED) onDisconnect()
                            onImportKey(uri)
                            showImport = false
                            appScope.launch {
                                // Sets the name right away. The effect at 277 recomputes it when
                                // prefs emit.
                                parseVlessUri(uri)?.let { serverName = appLang.resolveServerDisplayName(it) }
                            }
                        }
                    )
                }

                if (showServers) {
                    ServerListSheet(
                        selectedServerId,
                        { showServers = false },
                        { server ->
                            appScope.launch {
                                showServers = false
                                applySelectedServer(ctx, server, effectiveVpnState, appLang)
                            }
                        },
                    )
                }

                // ── Панель профилей ────────────────────────────────
                if (showProfilesSheet) {
                    ProfilesSheet(
                        profiles,
                        activeProfileId,
                        { showProfilesSheet = false },
                        { profile ->
                            appScope.launch {
                                // Order matters: disconnect, then persist the active profile, then
                                // connect. onConnect runs only after setActiveProfileId returns.
                                if (effectiveVpnState == VpnState.CONNECTED) onDisconnect()
                                ProfileRepository.setActiveProfile(ctx, profile.id)
                                serverName = profile.vlessUri?.let { parseVlessUri(it) }
                                    ?.let { appLang.resolveServerDisplayName(it) }
                                    ?: ""
                                showProfilesSheet = false
                                onConnect()
                            }
                        },
                        { profile ->
                            appScope.launch {
                                if (effectiveVpnState == VpnState.CONNECTED) onDisconnect()
                                ProfileRepository.removeProfile(ctx, profile.id)
                                // Cleared immediately. The effect at 277 refills it from the
                                // remaining data once the profile list updates.
                                serverName = ""
                            }
                        },
                        {
                            showProfilesSheet = false
                            showImport = true
                        },
                    )
                }

                if (showPayment) {
                    PaymentSheet(
                        paymentPlanId,
                        { showPayment = false; paymentPlanId = null },
                        {
                            showPayment = false
                            paymentPlanId = null
                            // After payment completes, the subscription is re-synced even if the
                            // cabinet tab is not observing it.
                            appScope.launch { syncSubscription(ctx) }
                        }
                    )
                }
            }

            // ── Юридические документы ────────────
            legalPage?.let { page ->
                LegalViewer(page, { legalPage = null })
            }
        }
    }
}
