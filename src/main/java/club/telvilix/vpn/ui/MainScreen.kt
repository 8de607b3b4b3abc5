package club.telvilix.vpn.ui

import android.content.Context
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import club.telvilix.vpn.data.TransportCatalog
import club.telvilix.vpn.data.VpnPrefs
import club.telvilix.vpn.vpn.VpnState
import kotlinx.coroutines.flow.first

private const val TAG = "MainScreen"

private val bgDark get() = AppColors.bg
private val surface1 get() = AppColors.surface1
private val surface2 get() = AppColors.surface2
private val surface3 get() = AppColors.surface3
private val border get() = AppColors.border
private val textPrimary get() = AppColors.textPrimary
private val textSecondary get() = AppColors.textSecondary
private val textMuted get() = AppColors.textMuted

/**
 * Walks the ContextWrapper chain until an Activity is found. Returns null if the chain ends
 * without one, as with an application context.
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
    // Keyed on Unit, so the flag is added once when the screen enters composition. The captured
    // window is the one cleared on dispose. Without an Activity, nothing is set.
    DisposableEffect(Unit) {
        val activity = context.findActivity()
        val window = activity?.window
        window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        onDispose {
            window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }
}

private val accent get() = AppColors.accent
private val accentLight get() = AppColors.accentLight
private val green get() = AppColors.green
private val greenDim get() = AppColors.greenDim
private val amber get() = AppColors.amber
private val red get() = AppColors.red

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
 * Disconnecting is stored as "CONNECTING", so a restored state shows it as a connection in
 * progress.
 */
private fun cachedUiStateId(state: VpnState): String = when (state) {
    is VpnState.Connected -> "CONNECTED"
    is VpnState.Connecting, VpnState.Disconnecting -> "CONNECTING"
    else -> "DISCONNECTED"
}

private fun cachedUiServer(state: VpnState): String = when (state) {
    is VpnState.Connected -> state.server
    is VpnState.Connecting -> state.server
    else -> ""
}

/**
 * The ids must match the strings written by cachedUiStateId, and unknown ids fall back to Idle.
 * Only the server name is kept; the other fields are empty placeholders and -1L.
 */
private fun restoreCachedServiceState(cachedStateId: String, cachedServerName: String): VpnState = when (cachedStateId) {
    "CONNECTED" -> VpnState.Connected("", "", cachedServerName, "", -1L)
    "CONNECTING" -> VpnState.Connecting("", "", cachedServerName)
    else -> VpnState.Idle
}

fun resolveHomeModePreset(protocolId: String, routeId: String): HomeModePreset {
    return when {
        // The route is checked before the protocol because BYPASS also stores protocol "auto".
        // Checking the protocol first would report BYPASS as AUTO.
        routeId == "sc-strict" -> HomeModePreset.BYPASS
        protocolId == "auto" -> HomeModePreset.AUTO
        else -> HomeModePreset.CUSTOM
    }
}

suspend fun applyHomeModePreset(
    context: Context,
    preset: HomeModePreset,
    reconnectToastMessage: String? = null,
) {
    when (preset) {
        HomeModePreset.AUTO -> {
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
            val normalized = TransportCatalog.normalizeSelections(
                VpnPrefs.getProtocol(context).first(),
                VpnPrefs.getRuRelay(context).first(),
            )
            // The current protocol is kept only if it is manual with relay off. Otherwise the
            // first non-auto protocol available without a relay is used, or "quic-obfs" if there
            // is none.
            val protocolId = if (normalized.routeId == "off" && normalized.protocolId != "auto") {
                normalized.protocolId
            } else {
                TransportCatalog.availableProtocols("off").firstOrNull { it.id != "auto" }?.id ?: "quic-obfs"
            }
            VpnPrefs.setProtocol(context, protocolId)
            VpnPrefs.setRuRelay(context, "off")
            VpnPrefs.setWrapper(context, "none")
        }
    }
    // Prefs are written before the restart, so the restart sees the new preset. With no message,
    // nothing is restarted.
    if (reconnectToastMessage != null) {
        restartVpnForSettingsChange(context, reconnectToastMessage)
    }
}

internal fun localizedHomeModeSubtitle(mode: HomeModePreset, language: AppLanguage): String = when (mode) {
    HomeModePreset.AUTO -> pick(language, "The app chooses the best protocol automatically.", "Приложение подбирает лучший протокол автоматически.", "应用会自动选择最佳协议。")
    HomeModePreset.BYPASS -> pick(language, "Strict Mode through Yandex Cloud.", "Strict Mode через Yandex Cloud.", "通过 Yandex Cloud 使用 Strict Mode。")
    HomeModePreset.CUSTOM -> pick(language, "Manual protocol selection.", "Ручной выбор протокола.", "手动选择协议。")
}
