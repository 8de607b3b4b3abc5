/*
 * Builds the app's root Compose screen. It collects VPN service state, preferences, profiles and
 * subscription data into local state, turns them into display values, and passes them to the
 * selected tab and to sheets and dialogs that boolean flags switch on. Service state goes through
 * two stages: a snapshot restored from saved state shows for up to 2.5 seconds while the live flow
 * still reports Idle, and after that the live state wins; the result is then reduced to three UI
 * states. resolveHomeModePreset and applyHomeModePreset convert between connection-mode presets
 * and protocol and route preference pairs. Import, profile and server callbacks may disconnect
 * first and write preferences, and the collecting effects then refresh the screen.
 */
package club.telvilix.vpn.ui

import android.content.Context
import android.view.WindowManager
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import club.telvilix.vpn.BuildConfig
import club.telvilix.vpn.data.ProfileRepository
import club.telvilix.vpn.data.SubscriptionManager
import club.telvilix.vpn.data.ApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import club.telvilix.vpn.data.TransportCatalog
import club.telvilix.vpn.data.VpnPrefs
import club.telvilix.vpn.data.VpnProfile
import club.telvilix.vpn.data.parseVlessUri
import club.telvilix.vpn.data.warmServerPings
import club.telvilix.vpn.vpn.VpnRuntimeBridge
import club.telvilix.vpn.vpn.VpnState as ServiceVpnState
import club.telvilix.vpn.vpn.VpnStateHolder
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

private const val TAG = "MainScreen"

/**
 * Each alias is a getter, not a stored value, so every read goes to AppColors and picks up a theme
 * switch made by applyTheme without recomputing anything here.
 */
private val bgDark get() = AppColors.bg
private val surface1 get() = AppColors.surface1
private val surface2 get() = AppColors.surface2
private val surface3 get() = AppColors.surface3
private val border get() = AppColors.border
private val textPrimary get() = AppColors.textPrimary
private val textSecondary get() = AppColors.textSecondary
private val textMuted get() = AppColors.textMuted

/**
 * Walks the ContextWrapper chain through baseContext until it reaches an Activity. It returns null
 * when the chain ends at a context that is not a wrapper before any Activity turns up.
 */
private fun android.content.Context.findActivity(): android.app.Activity? {
    var ctx = this
    while (ctx is android.content.ContextWrapper) {
        if (ctx is android.app.Activity) return ctx
        ctx = ctx.baseContext
    }
    return null
}

// Blocks screenshots and screen recording while the screen is shown.
@Composable
private fun SecureWindowEffect() {
    val context = androidx.compose.ui.platform.LocalContext.current
    // Keyed on Unit, so the flag is added once when the caller enters composition and cleared once
    // when it leaves. If no Activity is found, both steps do nothing because window is null.
    DisposableEffect(Unit) {
        val activity = context.findActivity()
        val window = activity?.window
        window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        onDispose {
            // Runs when the caller leaves composition, so window capture is allowed again after
            // the dialog closes.
            window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }
}

/**
 * Accent and status colors, read through to AppColors on every access like the surface aliases
 * above.
 */
private val accent get() = AppColors.accent
private val accentLight get() = AppColors.accentLight
private val green get() = AppColors.green
private val greenDim get() = AppColors.greenDim
private val amber get() = AppColors.amber
private val red get() = AppColors.red

/**
 * Public getters over the same AppColors values; the sheets and dialogs in this file read these
 * rather than the private aliases, and they follow the current theme the same way.
 */
val appBgColor get() = AppColors.bg
val appSurface1 get() = AppColors.surface1
val appSurface2 get() = AppColors.surface2
val appSurface3 get() = AppColors.surface3
val appBorder get() = AppColors.border
val appTextPrimary get() = AppColors.textPrimary
val appTextSecondary get() = AppColors.textSecondary
val appTextMuted get() = AppColors.textMuted
val appAccent get() = AppColors.accent
val appAccentLight get() = AppColors.accentLight
val appGreen get() = AppColors.green
val appGreenDim get() = AppColors.greenDim
val appAmber get() = AppColors.amber
val appRed get() = AppColors.red

/**
 * Reduces a service state to a string id that rememberSaveable can hold. Disconnecting counts as
 * CONNECTING, and Idle, Error and any other state become DISCONNECTED.
 */
private fun cachedUiStateId(state: ServiceVpnState): String = when (state) {
    is ServiceVpnState.Connected -> "CONNECTED"
    is ServiceVpnState.Connecting, ServiceVpnState.Disconnecting -> "CONNECTING"
    else -> "DISCONNECTED"
}

/**
 * Only Connected and Connecting carry a server name worth keeping; every other state stores an
 * empty string.
 */
private fun cachedUiServer(state: ServiceVpnState): String = when (state) {
    is ServiceVpnState.Connected -> state.server
    is ServiceVpnState.Connecting -> state.server
    else -> ""
}

/**
 * Rebuilds a placeholder service state from the saved id and server name. Fields that were not
 * saved are filled with empty strings and -1L, so only the kind of state and the server name mean
 * anything. An unknown id falls back to Idle.
 */
private fun restoreCachedServiceState(cachedStateId: String, cachedServerName: String): ServiceVpnState = when (cachedStateId) {
    "CONNECTED" -> ServiceVpnState.Connected("", "", cachedServerName, "", -1L)
    "CONNECTING" -> ServiceVpnState.Connecting("", "", cachedServerName)
    else -> ServiceVpnState.Idle
}

@Suppress("UNUSED_PARAMETER")
private fun cachedUiState(context: Context, cachedStateId: String, cachedServerName: String): ServiceVpnState =
    restoreCachedServiceState(cachedStateId, cachedServerName)

/**
 * Holds the three values copied from the key-check JSON: active, remaining_ms and is_trial.
 */
private class KeySubscriptionStatus(val active: Boolean, val remainingMs: Long, val isTrial: Boolean)

// Looks up the key's subscription on the server; null when the key doesn't parse or the lookup fails.
private suspend fun fetchSubscriptionStatus(key: String): KeySubscriptionStatus? {
    // A key that parseVlessUri rejects stops here without any network call. Only the parsed uuid
    // is sent, not the whole key.
    val parsed = parseVlessUri(key) ?: return null
    // The request runs on the IO dispatcher, and runCatching turns any exception into null.
    // Callers therefore treat a failed lookup the same as a bad key.
    val json = withContext(Dispatchers.IO) { runCatching { ApiClient.checkKey(parsed.uuid) }.getOrNull() } ?: return null
    // Missing JSON fields fall back to inactive, zero remaining and not a trial, so a partial
    // response still produces a status instead of failing.
    return KeySubscriptionStatus(
        json.optBoolean("active", false),
        json.optLong("remaining_ms", 0L),
        json.optBoolean("is_trial", false),
    )
}

/**
 * Maps a protocol and route pair to a preset. The route is checked first, so sc-strict gives
 * BYPASS whatever the protocol is. Examples: (auto, off) gives AUTO, (auto, sc-strict) gives
 * BYPASS, and (quic-obfs, off) gives CUSTOM.
 */
fun resolveHomeModePreset(protocolId: String, routeId: String): HomeModePreset {
    return when {
        routeId == "sc-strict" -> HomeModePreset.BYPASS
        protocolId == "auto" -> HomeModePreset.AUTO
        else -> HomeModePreset.CUSTOM
    }
}

/**
 * Writes the protocol, route and wrapper preferences that make up a preset. The values written for
 * each preset resolve back to that same preset in resolveHomeModePreset. A VPN restart is
 * requested only when a toast message is passed.
 */
suspend fun applyHomeModePreset(
    context: Context,
    preset: HomeModePreset,
    reconnectToastMessage: String? = null,
) {
    when (preset) {
        HomeModePreset.AUTO -> {
            // AUTO and BYPASS differ only in the route. Both set protocol to auto and wrapper to
            // none.
            VpnPrefs.setProtocol(context, "auto")
            VpnPrefs.setRuRelay(context, "off")
            VpnPrefs.setWrapper(context, "none")
        }
        HomeModePreset.BYPASS -> {
            VpnPrefs.setProtocol(context, "auto")
            VpnPrefs.setRuRelay(context, "sc-strict")
            VpnPrefs.setWrapper(context, "none")
        }
        HomeModePreset.CUSTOM -> {
            // CUSTOM tries to keep the last manual protocol. The stored pair is normalized first,
            // and first() reads a single current value from each preference flow instead of
            // collecting them.
            val normalized = TransportCatalog.normalizeSelections(
                VpnPrefs.getProtocol(context).first(),
                VpnPrefs.getRuRelay(context).first(),
            )
            // The saved protocol is kept only if it is a non-auto protocol on the off route. For
            // example, (quic-obfs, off) keeps quic-obfs, while (auto, off) or any pair on
            // sc-strict falls through to the else branch.
            val protocolId = if (normalized.routeId == "off" && normalized.protocolId != "auto") {
                normalized.protocolId
            } else {
                // Takes the first non-auto protocol listed for the off route, or quic-obfs when
                // there is none. CUSTOM therefore never stores auto, which would resolve back to
                // AUTO.
                TransportCatalog.availableProtocols("off").firstOrNull { it.id != "auto" }?.id ?: "quic-obfs"
            }
            VpnPrefs.setProtocol(context, protocolId)
            // The route is forced to off, so a CUSTOM choice can never resolve to BYPASS.
            VpnPrefs.setRuRelay(context, "off")
            VpnPrefs.setWrapper(context, "none")
        }
    }
    // With a null message the preferences still change, but a running connection is not restarted
    // here.
    if (reconnectToastMessage != null) {
        restartVpnForSettingsChange(context, reconnectToastMessage)
    }
}

/**
 * Passes English, Russian and Chinese text for the preset to pick with the given language. This is
 * the only place in this file that maps a preset to its subtitle.
 */
internal fun localizedHomeModeSubtitle(mode: HomeModePreset, language: AppLanguage): String = when (mode) {
    HomeModePreset.AUTO -> pick(language, "The app chooses the best protocol automatically.", "Приложение подбирает лучший протокол автоматически.", "应用会自动选择最佳协议。")
    HomeModePreset.BYPASS -> pick(language, "Strict Mode through Yandex Cloud.", "Strict Mode через Yandex Cloud.", "通过 Yandex Cloud 使用 Strict Mode。")
    HomeModePreset.CUSTOM -> pick(language, "Manual protocol selection.", "Ручной выбор протокола.", "手动选择协议。")
}

/**
 * Hosts the whole app UI. Connecting, disconnecting and key import go through the callbacks; this
 * screen holds no VPN logic itself. openServersSignal opens the server list each time it changes
 * to a positive value, so callers raise it by incrementing it.
 */
@Composable
fun MainScreen(
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
    onImportKey: (String) -> Unit,
    onClose: () -> Unit = {},
    openServersSignal: Int = 0,
) {
    val ctx = LocalContext.current
    // appScope lives as long as MainScreen. Work launched from sheet callbacks keeps running after
    // the sheet closes and is cancelled only when MainScreen leaves composition.
    val appScope = rememberCoroutineScope()

    // Read once when MainScreen first enters composition, and used only to seed the saved state
    // ids below. Later changes arrive through VpnStateHolder.state.
    val eagerSnapshot = remember { VpnStateHolder.current(ctx) }

    // ---- Тема и язык ----
    val savedThemeId by VpnPrefs.getThemeMode(ctx)
        .collectAsState(initial = "system")
    // Until the preference flow emits, the language is en and the theme id is system.
    val savedLangId by VpnPrefs.getLanguage(ctx)
        .collectAsState(initial = "en")
    // Parses the saved language id into AppLanguage, and recomputes only when the saved id
    // changes.
    val appLang by remember(savedLangId) { derivedStateOf { AppLanguage.fromId(savedLangId) } }
    // Mirrors the language into the global AppLocale.current after each change; composables below
    // get it through LocalAppLanguage instead.
    LaunchedEffect(appLang) { AppLocale.current = appLang }

    val sysDark = isSystemInDarkTheme()
    // The theme is reapplied when either the saved mode or the system dark setting changes.
    LaunchedEffect(savedThemeId, sysDark) { AppColors.applyTheme(savedThemeId, sysDark) }

    // ---- Навигация ----
    var tabId by rememberSaveable { mutableStateOf("HOME") }
    // An unknown saved tab name falls back to HOME, because valueOf throws on names it does not
    // know and runCatching catches that.
    val tab = remember(tabId) { runCatching { AppTab.valueOf(tabId) }.getOrDefault(AppTab.HOME) }

    // Последнее известное состояние сервиса — для UI до прихода живого состояния
    var restoredStateId by rememberSaveable { mutableStateOf(cachedUiStateId(eagerSnapshot.state)) }
    // Both restored values come from the snapshot only on first creation. After recreation the
    // saved values win, and the liveVpnState effect keeps them current.
    var restoredServer by rememberSaveable { mutableStateOf(cachedUiServer(eagerSnapshot.state)) }
    // Starts true on first creation. Because it is saveable, a screen recreated after the window
    // has closed keeps false and never shows the cached state again.
    var allowRestoredUiState by rememberSaveable { mutableStateOf(true) }
    val liveVpnState by VpnStateHolder.state.collectAsState()

    // Кэшированное состояние допускается только первые 2.5 секунды
    LaunchedEffect(Unit) {
        delay(2500L)
        // After this, uiVpnState follows only the live state. The liveVpnState effect can also set
        // this to false earlier.
        allowRestoredUiState = false
    }

    // The cached state is shown only while the window is open and the live flow reports exactly
    // Idle; a live Error or any active state is shown as it is. Example: cached CONNECTED with
    // live Idle shows Connected at 1 s. At 3 s, or as soon as live becomes Connecting, the live
    // value shows.
    val uiVpnState by remember(liveVpnState, restoredStateId, restoredServer, allowRestoredUiState) {
        derivedStateOf {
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
            // Groups states the same way as cachedUiStateId, so Disconnecting is shown as
            // CONNECTING as well.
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
        // The effect restarts whenever the three-state value changes. It exits at once on
        // CONNECTED, and leaving CONNECTED cancels nothing but starts a fresh loop.
        if (effectiveVpnState == VpnState.CONNECTED) return@LaunchedEffect
        while (true) {
            // runCatching keeps a failed warm-up from ending the loop. The delay still runs, so
            // warm-ups start at most once every 25 seconds even when they fail.
            runCatching { warmServerPings(ctx) }
            delay(25_000L)
        }
    }

    // Stays null until preferences emit, and hasVlessSaved treats null the same as having no key.
    val savedVlessUri by VpnPrefs.getVlessUri(ctx).collectAsState(initial = null)
    // The id defaults to nl and auto-server mode defaults to true until the preference flows emit.
    val selectedServerId by VpnPrefs.getSelectedServer(ctx).collectAsState(initial = "nl")
    val selectedServer by remember(selectedServerId) { derivedStateOf { resolveServerOption(selectedServerId) } }
    val isAutoMode by VpnPrefs.getAutoServer(ctx).collectAsState(initial = true)
    // The server-name effect below recomputes this from the active profile or the saved key, and
    // callbacks also set it directly for an immediate value.
    var serverName by rememberSaveable { mutableStateOf("") }

    // Each sheet or dialog is shown while its flag is true. The flags are saveable, so an open
    // sheet reopens after the activity is recreated.
    var showSettings by rememberSaveable { mutableStateOf(false) }
    var showImport   by rememberSaveable { mutableStateOf(false) }
    var showProfilesSheet by rememberSaveable { mutableStateOf(false) }
    var showServers  by rememberSaveable { mutableStateOf(false) }

    var showPayment by rememberSaveable { mutableStateOf(false) }
    // Passed to PaymentSheet and reset to null on both of its exits.
    var paymentPlanId by rememberSaveable { mutableStateOf<String?>(null) }
    var showModePicker by rememberSaveable { mutableStateOf(false) }

    // Unlike the sheet flags this is not saveable, so an open legal page closes when the screen is
    // recreated.
    var legalPage by remember { mutableStateOf<String?>(null) }

    // ---- Мульти-профили ----
    var profiles by remember { mutableStateOf<List<VpnProfile>>(emptyList()) }

    // Внешний сигнал открывает список серверов на главной вкладке
    LaunchedEffect(openServersSignal) {
        // Only positive values act, so the default 0 never opens the sheet. Sending the same value
        // again does not relaunch the effect.
        if (openServersSignal > 0) {
            tabId = "HOME"
            showServers = true
        }
    }

    // null until the repository flow emits. While it is null, no profile is treated as active.
    var activeProfileId by remember { mutableStateOf<String?>(null) }

    // Ключ в UI не показываем — только факт наличия.
    val hasVlessSaved by remember(savedVlessUri, profiles) {
        // True when there is a non-blank primary key or at least one profile. Only this boolean
        // reaches HomeScreen, never the key itself.
        derivedStateOf { !savedVlessUri.isNullOrBlank() || profiles.isNotEmpty() }
    }

    // ---- Подписка ----
    var subRemainingMs by rememberSaveable { mutableStateOf(0L) }

    // Starts from BuildConfig.ADMIN rather than false, and is replaced once a key check or
    // SubscriptionManager reports a value.
    var subActive    by rememberSaveable { mutableStateOf(BuildConfig.ADMIN) }
    // Filled from SubscriptionManager.getSource while subscription is observed, and shown as is on
    // the cabinet tab.
    var subStatus    by rememberSaveable { mutableStateOf("") }
    var subIsTrial   by rememberSaveable { mutableStateOf(false) }
    var promoUsed    by rememberSaveable { mutableStateOf(false) }
    var trialUsed    by rememberSaveable { mutableStateOf(false) }

    // ---- Протокол и маршрут ----
    var cachedProtocolId by rememberSaveable { mutableStateOf("auto") }
    var cachedRouteId by rememberSaveable { mutableStateOf("off") }
    // The first frame uses the last value saved on screen, not a fixed default, so the mode does
    // not flicker after recreation. The effects on protocolId and routeId keep it current.
    val protocolId by VpnPrefs.getProtocol(ctx).collectAsState(initial = cachedProtocolId)
    val routeId by VpnPrefs.getRuRelay(ctx).collectAsState(initial = cachedRouteId)

    // Подписку отслеживаем только в кабинете или при открытой оплате
    val shouldObserveSubscription by remember(tab, showPayment) {
        derivedStateOf { tab == AppTab.CABINET || showPayment }
    }
    // Raw preferences are normalized before use, and the mode comes from the normalized pair. A
    // stored combination is therefore shown as whatever normalizeSelections returns for it.
    val transportSelection by remember(protocolId, routeId) {
        derivedStateOf { TransportCatalog.normalizeSelections(protocolId, routeId) }
    }
    // Keyed on the two normalized ids rather than on the selection object.
    val currentMode by remember(transportSelection.protocolId, transportSelection.routeId) {
        derivedStateOf { resolveHomeModePreset(transportSelection.protocolId, transportSelection.routeId) }
    }

    val selectedServerName by remember(selectedServer, appLang, isAutoMode) {
        derivedStateOf {
            // In auto-server mode the label is a fixed Auto text, and the chosen server's name is
            // not shown.
            if (isAutoMode) pick(appLang, "Auto", "Авто", "自动")
            else selectedServer.displayName(appLang)
        }
    }
    // The badge always comes from the stored server, including in auto-server mode.
    val selectedServerBadge by remember(selectedServer, appLang) {
        derivedStateOf { selectedServer.statusLine(appLang) }
    }
    // При подключении — живой пинг, иначе кэшированный замер сервера
    val selectedServerLatencyMs by remember(selectedServerId, uiVpnState) {
        // Any state other than Connected fails the safe cast, so the selected server's cached
        // latency is used.
        derivedStateOf {
            (uiVpnState as? ServiceVpnState.Connected)?.pingMs ?: selectedServer.cachedLatencyMs()
        }
    }

    // Проверяет подписку по ключу и обновляет её состояние на экране
    suspend fun checkSubscriptionByKey(key: String) {
        // A bad key or failed request returns early and leaves the previous subscription values on
        // screen.
        val status = fetchSubscriptionStatus(key) ?: return
        subActive = status.active
        subRemainingMs = status.remainingMs
        subIsTrial = status.isTrial
    }

    // Проверка подписки по сохранённому ключу.
    LaunchedEffect(savedVlessUri, shouldObserveSubscription) {
        // Runs only while the cabinet tab or the payment sheet is open, and runs again each time
        // the saved key changes during that time.
        if (!shouldObserveSubscription) return@LaunchedEffect
        // A null or blank primary key skips the check; profile keys are never checked here.
        val uri = savedVlessUri?.takeIf { it.isNotBlank() } ?: return@LaunchedEffect
        checkSubscriptionByKey(uri)
    }

    LaunchedEffect(Unit) {
        // Two collectors keep the profile list and active id current. They are keyed on Unit, so
        // they start once and live as long as the screen.
        launch { ProfileRepository.getProfiles(ctx).collect { profiles = it } }
        launch { ProfileRepository.getActiveProfileId(ctx).collect { activeProfileId = it } }
    }

    // Состояние подписки читаем из настроек, пока оно нужно на экране
    LaunchedEffect(shouldObserveSubscription) {
        if (!shouldObserveSubscription) return@LaunchedEffect
        // Five collectors and one sync run as children of this effect, and all of them are
        // cancelled when observation stops. They write the same fields as checkSubscriptionByKey,
        // so whichever writes last is what the screen shows.
        launch { SubscriptionManager.isActive(ctx).collect { subActive = it } }
        launch { SubscriptionManager.isTrial(ctx).collect { subIsTrial = it } }
        launch { SubscriptionManager.isPromoUsed(ctx).collect { promoUsed = it } }
        launch { SubscriptionManager.getSource(ctx).collect { subStatus = it } }
        launch { SubscriptionManager.getRemainingMs(ctx).collect { subRemainingMs = it } }
        // Runs once each time observation starts; its result reaches the screen only through the
        // collectors above.
        launch { syncSubscription(ctx) }
    }

    // При изменении активного профиля обновляем отображаемое имя сервера:
    LaunchedEffect(savedVlessUri, profiles, activeProfileId, appLang) {
        // A null or unknown active id finds no profile, so the primary saved key is used instead.
        val activeProfile = profiles.find { it.id == activeProfileId }
        val activeCfg = activeProfile?.vlessUri?.let { parseVlessUri(it) }
        val primaryCfg = savedVlessUri?.takeIf { it.isNotBlank() }?.let { parseVlessUri(it) }
        // Order of preference is active profile, then primary key, then empty; a key that fails to
        // parse counts as absent. Example: an active profile with an unparseable key and a valid
        // primary key shows the primary key's server name.
        serverName = activeCfg?.let { appLang.resolveServerDisplayName(it) }
            ?: primaryCfg?.let { appLang.resolveServerDisplayName(it) }
            ?: ""
    }

    // Запоминаем состояние сервиса; без живого процесса VPN кэш сбрасывается
    LaunchedEffect(liveVpnState) {
        when (liveVpnState) {
            is ServiceVpnState.Connected, is ServiceVpnState.Connecting, ServiceVpnState.Disconnecting -> {
                // Any live activity closes the restored window at once and saves this state, so a
                // recreated screen can show it before the live flow catches up.
                allowRestoredUiState = false
                restoredStateId = cachedUiStateId(liveVpnState)
                restoredServer = cachedUiServer(liveVpnState)
            }
            ServiceVpnState.Idle, is ServiceVpnState.Error -> {
                // Idle or Error clears the saved state only when the VPN process is not running.
                // If the process is alive, the last active state is kept and uiVpnState can still
                // show it during the window.
                if (!VpnRuntimeBridge.isVpnProcessAlive(ctx)) {
                    restoredStateId = "DISCONNECTED"
                    restoredServer = ""
                }
            }
        }
    }

    // These saved copies of the current preferences become the initial collectAsState values after
    // recreation.
    LaunchedEffect(protocolId) { cachedProtocolId = protocolId }
    LaunchedEffect(routeId) { cachedRouteId = routeId }

    // Провайдим язык вниз по дереву композиции
    CompositionLocalProvider(LocalAppLanguage provides appLang) {
        // The main column and the legal viewer share this Box. The viewer is drawn after the
        // column, so it covers the tabs and tab bar while open.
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
                    // Only the selected tab's screen is composed. Arguments are passed by
                    // position, so their order must match each screen's parameter list.
                    when (tab) {
                        // In auto-server mode a lightning symbol replaces the server's flag.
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
                        // The subscription values passed here are kept fresh only while this tab
                        // or the payment sheet is open, because that is when
                        // shouldObserveSubscription is true.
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
                        // The settings tab, SettingsSheet and the mode picker all apply presets
                        // through applyModePreset with the current three-state value, launched in
                        // appScope.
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

                // Picking a legal page closes the sheet before legalPage is set, so the viewer is
                // the only overlay left open.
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
                            // The picker closes first, and the apply runs in appScope, so removing
                            // the sheet from composition does not cancel it.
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
                            // A running connection is dropped before the new key goes to
                            // onImportKey, and this callback does not reconnect.
                            onImportKey(uri)
                            showImport = false
                            appScope.launch {
                                // Sets the name right away. The server-name effect recomputes it
                                // when prefs emit.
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
                                // The flag is cleared inside the coroutine, just before
                                // applySelectedServer runs.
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
                        activeProfileId.orEmpty(),
                        { showProfilesSheet = false },
                        { profile ->
                            appScope.launch {
                                if (effectiveVpnState == VpnState.CONNECTED) onDisconnect()
                                // After disconnecting if connected, the profile is stored as
                                // active, its name is set at once and the sheet closes. onConnect
                                // is then called in every case, so picking a profile always starts
                                // a connection.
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
                                // Deleting disconnects first only when connected, and does not
                                // reconnect afterwards.
                                ProfileRepository.removeProfile(ctx, profile.id)
                                // Cleared immediately. The server-name effect refills it from the
                                // remaining data once the profile list updates.
                                serverName = ""
                            }
                        },
                        {
                            // Switches from the profile sheet to the import dialog without any
                            // change to profiles.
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
                            // The success path closes the sheet, clears the plan and then syncs
                            // the subscription; the dismiss path above only closes and clears.
                            showPayment = false
                            paymentPlanId = null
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

/**
 * Lists every HomeModePreset in declaration order. Tapping a row or its radio button reports the
 * same preset to onModeSelected, and closing the sheet is left to the caller. Only the row equal
 * to selectedMode is shown as selected.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ModeSelectionSheet(
    selectedMode: HomeModePreset,
    onModeSelected: (HomeModePreset) -> Unit,
    onDismiss: () -> Unit,
) {
    val language = LocalAppLanguage.current
    // skipPartiallyExpanded makes the sheet open fully instead of stopping at half height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = appSurface1,
        dragHandle = { BottomSheetDefaults.DragHandle() },
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 8.dp)
                .padding(bottom = 28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = pick(language, "Connection mode", "Режим подключения", "连接模式"),
                color = appTextPrimary,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = pick(
                    language,
                    "Choose the preferred connection behavior for the home screen.",
                    "Выберите приоритет подключения для главного экрана.",
                    "为主页选择首选连接策略。",
                ),
                color = appTextSecondary,
                fontSize = 13.sp,
            )
            Spacer(Modifier.height(16.dp))
            // entries covers every constant, so adding a preset to the enum adds a row here.
            HomeModePreset.entries.forEach { preset ->
                val selected = selectedMode == preset
                // The padding comes before clip and clickable, so the 8 dp gap stays outside the
                // tappable area. Clip comes before clickable, so the ripple follows the rounded
                // corners.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                            .padding(bottom = 8.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .clickable { onModeSelected(preset) },
                        shape = RoundedCornerShape(16.dp),
                        color = if (selected) appAccent.copy(alpha = 0.12f) else appSurface2,
                        border = BorderStroke(1.dp, if (selected) appAccent.copy(alpha = 0.35f) else appBorder),
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = preset.name,
                            modifier = Modifier.weight(1f),
                            color = appTextPrimary,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        RadioButton(
                            selected = selected,
                            onClick = { onModeSelected(preset) },
                            colors = RadioButtonDefaults.colors(
                                selectedColor = appAccent,
                                unselectedColor = appTextSecondary,
                            ),
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun ImportKeyDialog(
    onDismiss: () -> Unit,
    onImport: (String) -> Unit,
) {
    SecureWindowEffect()
    val language = LocalAppLanguage.current
    val clipboardManager = LocalClipboardManager.current
    var keyInput by remember { mutableStateOf("") }
    var autoDetected by remember { mutableStateOf(false) }

    // Prefill the input when the clipboard already holds a vless:// key.
    LaunchedEffect(Unit) {
        val clip = clipboardManager.getText()?.text ?: ""
        // Only the prefix is checked here, so a malformed key still prefills the field; the
        // preview and the import check do the parsing.
        if (clip.startsWith("vless://")) {
            keyInput = clip
            autoDetected = true
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = appSurface1,
        shape = RoundedCornerShape(20.dp),
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(28.dp)
                        .background(appAccent.copy(alpha = 0.15f), RoundedCornerShape(8.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Default.Settings, null,
                        modifier = Modifier.size(16.dp),
                        tint = appAccentLight,
                    )
                }
                Spacer(Modifier.width(10.dp))
                Text(
                    pick(language, "Import key", "Импорт ключа", "导入密钥"),
                    color = appTextPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                if (autoDetected) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(appGreen.copy(alpha = 0.08f), RoundedCornerShape(8.dp))
                            .padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            Icons.Default.CheckCircle, null,
                            modifier = Modifier.size(16.dp),
                            tint = appGreen,
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            pick(
                                language,
                                "Key found in clipboard",
                                "Ключ найден в буфере обмена",
                                "已在剪贴板中找到密钥",
                            ),
                            color = appGreen,
                            fontSize = 13.sp,
                        )
                    }
                } else {
                    Text(
                        pick(
                            language,
                            "Copy the VLESS key from @SampleKeyHelper and it will be inserted automatically.",
                            "Скопируйте VLESS ключ из @SampleKeyHelper, он вставится автоматически.",
                            "从 @SampleKeyHelper 复制 VLESS 密钥后会自动填入。",
                        ),
                        color = appTextSecondary,
                        fontSize = 13.sp,
                    )
                }

                // When the clipboard holds a parseable key, this imports it at once and skips the
                // confirm button. Otherwise the clipboard text goes into the field for editing.
                Button(
                    onClick = {
                        val clip = clipboardManager.getText()?.text ?: ""
                        if (clip.startsWith("vless://") && parseVlessUri(clip.trim()) != null) {
                            onImport(clip.trim())
                        } else {
                            keyInput = clip
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = appAccent.copy(alpha = 0.15f),
                    ),
                ) {
                    Text(
                        pick(language, "Paste from clipboard", "Вставить из буфера", "从剪贴板粘贴"),
                        color = appAccentLight,
                    )
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    HorizontalDivider(modifier = Modifier.weight(1f), color = appBorder)
                    Text(
                        pick(language, "  or paste manually  ", "  или вручную  ", "  或手动粘贴  "),
                        color = appTextMuted,
                        fontSize = 11.sp,
                    )
                    HorizontalDivider(modifier = Modifier.weight(1f), color = appBorder)
                }

                // Typing updates both the text and the notice flag on every change.
                OutlinedTextField(
                    value = keyInput,
                    onValueChange = {
                        keyInput = it
                        autoDetected = it.startsWith("vless://")
                    },
                    modifier = Modifier.fillMaxWidth(),
                    maxLines = 3,
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = appAccent,
                        unfocusedBorderColor = appBorder,
                        cursorColor = appAccentLight,
                    ),
                    placeholder = {
                        Text("vless://...", fontSize = 12.sp, color = appTextMuted)
                    },
                    textStyle = MaterialTheme.typography.bodySmall.copy(
                        color = appTextPrimary, fontSize = 13.sp,
                    ),
                    trailingIcon = {
                        IconButton(onClick = {
                            keyInput = clipboardManager.getText()?.text ?: ""
                            autoDetected = keyInput.startsWith("vless://")
                        }) {
                            Icon(Icons.Default.ContentCopy, pick(language, "Paste", "Вставить", "粘贴"), tint = appAccentLight)
                        }
                    },
                )

                // Show parse preview
                val config = remember(keyInput) {
                    // The prefix test runs on the untrimmed input while parsing uses the trimmed
                    // text. A key with a leading space therefore shows no preview. remember
                    // reparses only when the text changes.
                    if (keyInput.startsWith("vless://")) {
                        parseVlessUri(keyInput.trim())
                    } else null
                }
                if (config != null) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(appSurface2, RoundedCornerShape(8.dp))
                            .padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            Icons.Default.Info, null,
                            modifier = Modifier.size(14.dp),
                            tint = appTextMuted,
                        )
                        Spacer(Modifier.width(8.dp))
                        Column {
                            // Falls back to sni when the remark is empty.
                            Text(
                                config.remark.ifEmpty { config.sni },
                                color = appTextPrimary,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Medium,
                            )
                            Text(
                                "${config.address}:${config.port}",
                                color = appTextMuted,
                                fontSize = 11.sp,
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            val canImport = remember(keyInput) {
                // The same test as the preview, so the Import button is enabled exactly when a
                // preview is shown.
                keyInput.startsWith("vless://") && parseVlessUri(keyInput.trim()) != null
            }
            Button(
                onClick = {
                    if (canImport) {
                        onImport(keyInput.trim())
                    }
                },
                enabled = canImport,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = appAccent,
                    disabledContainerColor = appSurface3,
                ),
            ) {
                Text(pick(language, "Import", "Импорт", "导入"))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(pick(language, "Cancel", "Отмена", "取消"), color = appTextSecondary)
            }
        },
    )
}

/**
 * Lists profiles and highlights the active one. Each row's name comes from parsing its key and
 * falls back to the stored profile name. Select, delete and add go straight to the callbacks; the
 * sheet itself changes no data.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ProfilesSheet(
    profiles: List<VpnProfile>, activeProfileId: String,
    onDismiss: () -> Unit, onSelect: (VpnProfile) -> Unit, onDelete: (VpnProfile) -> Unit, onAddNew: () -> Unit,
) {
    val language = LocalAppLanguage.current
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = surface1, dragHandle = { Box(Modifier.padding(top = 8.dp, bottom = 4.dp).size(width = 32.dp, height = 4.dp).clip(RoundedCornerShape(2.dp)).background(surface2)) }) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(bottom = 32.dp), Arrangement.Top, Alignment.Start) {
            Text(pick(language, "Profiles", "Профили", "配置"), color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 12.dp, bottom = 16.dp))
            // With no profiles, only the notice shows, and the add button below stays available.
            if (profiles.isEmpty()) {
                Text(pick(language, "No saved profiles yet", "Нет сохранённых профилей", "暂无已保存配置"), color = textMuted, fontSize = 14.sp, modifier = Modifier.padding(vertical = 20.dp))
            } else {
                profiles.forEach { profile ->
                    val active = profile.id == activeProfileId
                    val parsed = parseVlessUri(profile.vlessUri)
                    // A key that fails to parse shows the profile's own name instead.
                    val serverName = parsed?.let { language.resolveServerDisplayName(it) } ?: profile.name
                    // The active row gets a light accent fill and border, others none; ProfileRow
                    // selects through its radio button and deletes through its icon.
                    Surface(modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp), shape = RoundedCornerShape(12.dp), color = if (active) accent.copy(alpha = 0.08f) else surface2, border = if (active) BorderStroke(1.dp, accent.copy(alpha = 0.3f)) else null) {
                        ProfileRow(profile, active, language, serverName, onSelect, onDelete)
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            // Shown for both an empty and a filled list, after a 12 dp gap.
            Button(onClick = onAddNew, modifier = Modifier.fillMaxWidth().height(44.dp), shape = RoundedCornerShape(10.dp), colors = ButtonDefaults.buttonColors(containerColor = accent)) { Text(pick(language, "+ Add profile", "+ Добавить профиль", "+ 添加配置"), fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
        }
    }
}
