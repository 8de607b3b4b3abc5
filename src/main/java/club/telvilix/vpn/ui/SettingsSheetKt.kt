package club.telvilix.vpn.ui

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import club.telvilix.vpn.data.TransportCatalog
import club.telvilix.vpn.data.VpnPrefs
import club.telvilix.vpn.vpn.EZclubVpnService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun readIntState(state: MutableIntState): Int = state.intValue

private fun readToggle(state: MutableState<Boolean>): Boolean = state.value

internal fun writeToggle(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSelectedApps(state: MutableState<Set<String>>): Set<String> = state.value

internal fun readText(state: MutableState<String>): String = state.value

private fun readPendingLocation(state: MutableState<Boolean>): Boolean = state.value

private fun writePendingLocation(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun onLocationPermissionResult(
    scope: CoroutineScope,
    state: MutableState<Boolean>,
    context: Context,
    granted: Boolean
) {
    // A grant only triggers follow-up work when the request was flagged to resume. A denial, or a
    // grant for a request that was not flagged, just clears the flag.
    if (granted && readPendingLocation(state)) {
        scope.launch {
            onLocationGranted(context)
        }
    }
    // The pending flag is cleared on every result, so a later unrelated grant cannot resume stale
    // work.
    writePendingLocation(state, false)
}

private fun requestLocationPermissionForWifi(
    scope: CoroutineScope,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    state: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    language: AppLanguage,
    resumeAfterGrant: Boolean = false
) {
    // Set before launching the dialog so the result callback sees it. With the default false, a
    // grant changes nothing beyond the permission itself.
    writePendingLocation(state, resumeAfterGrant)
    // Explains the request while the system permission dialog is shown.
    scope.launch {
        snackbarHostState.showSnackbar(
            pick(
                language,
                "Location permission is required to read the Wi-Fi name.",
                "Нужно разрешение геолокации чтобы читать Wi-Fi название.",
                "读取 Wi\u2011Fi 名称需要位置权限。",
            )
        )
    }
    // The snackbar runs in its own coroutine because showSnackbar suspends until dismissed. This
    // lets the permission dialog open right away.
    launcher.launch("android.permission.ACCESS_FINE_LOCATION")
}

private fun onAppsSelected(
    scope: CoroutineScope,
    selectedAppsState: MutableState<Set<String>>,
    pickerState: MutableState<Boolean>,
    context: Context,
    apps: Set<String>
) {
    // The in-memory selection and picker close update immediately. Persistence follows
    // asynchronously, so the UI does not wait on storage.
    setSelectedApps(selectedAppsState, apps)
    writeToggle(pickerState, false)
    scope.launch {
        persistSelectedApps(context, apps, selectedAppsState)
    }
}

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
    // Querying the package manager and loading labels can be slow, so it runs off the main thread.
    return withContext(Dispatchers.IO) {
        val packageManager = context.packageManager
        val intent = Intent("android.intent.action.MAIN", null)
        intent.addCategory("android.intent.category.LAUNCHER")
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
    val appContext = context.applicationContext
    // Each preference flow is read once for its current value. Later changes do not affect this
    // restart.
    val protocol = VpnPrefs.getProtocol(appContext).first()
    val wrapper = VpnPrefs.getWrapper(appContext).first()
    val ruRelay = VpnPrefs.getRuRelay(appContext).first()
    val multipathEnabled = VpnPrefs.getMultipathEnabled(appContext).first()
    val selectedServer = VpnPrefs.getSelectedServer(appContext).first()
    val normalizeSelections = TransportCatalog.normalizeSelections(
        protocol,
        ruRelay
    )
    // The wrapper is normalized against the already-normalized protocol and route, so this step
    // must follow normalizeSelections.
    val normalizeWrapper = TransportCatalog.normalizeWrapper(
        normalizeSelections.protocolId,
        normalizeSelections.routeId,
        wrapper
    )
    val intent = Intent(appContext, EZclubVpnService::class.java)
    intent.setAction("club.telvilix.vpn.CONNECT")
    intent.putExtra("settings_restart", true)
    intent.putExtra("protocol", normalizeSelections.protocolId)
    intent.putExtra("wrapper", normalizeWrapper)
    intent.putExtra("route", normalizeSelections.routeId)
    intent.putExtra("multipath", multipathEnabled)
    // A blank override falls back to the selected server. If both are blank, no "server" extra is
    // sent.
    val host = serverOverrideHost?.takeIf { it.isNotBlank() }
        ?: selectedServer.takeIf { it.isNotBlank() }
    if (host != null) {
        intent.putExtra("server", host)
    }
    // A foreground-service start lets the connect intent run even when the app is not in the
    // foreground.
    ContextCompat.startForegroundService(
        appContext,
        intent
    )
    // 0 is Toast.LENGTH_SHORT.
    Toast.makeText(
        context,
        toastMessage,
        0
    ).show()
}
