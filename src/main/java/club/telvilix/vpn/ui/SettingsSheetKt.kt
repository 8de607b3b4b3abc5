/*
 * Holds the settings sheet's helpers: thin readers and writers over Compose state holders, a
 * handler for apps chosen in the app picker, and lookups from protocol ids to localized names and
 * descriptions. The app handler stores the selection and closes the picker at once, then persists
 * the selection in a coroutine. The lookups match exact lowercase ids and return the caller's
 * fallback for any other id.
 */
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

/**
 * The state update and picker close happen synchronously, so the UI changes before the selection
 * is saved.
 */
private fun onAppsSelected(
    scope: CoroutineScope,
    selectedAppsState: MutableState<Set<String>>,
    pickerState: MutableState<Boolean>,
    context: Context,
    apps: Set<String>
) {
    setSelectedApps(selectedAppsState, apps)
    writeToggle(pickerState, false)
    // Returns before persistence finishes; if the scope is already cancelled, the save does not
    // run.
    scope.launch {
        persistSelectedApps(context, apps, selectedAppsState)
    }
}

/**
 * The pick calls pass English, Russian and Chinese literals in that order. Ids whose label is the
 * same in every language skip pick. An unlisted id such as "quic" returns fallback unchanged.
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
 * Every listed id goes through pick, because descriptions differ by language even where the names
 * do not.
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
