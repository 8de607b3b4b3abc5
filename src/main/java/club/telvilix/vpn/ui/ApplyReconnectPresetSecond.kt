/*
 * Applies a home mode preset, passing a localized reconnect message read from Compose state only
 * when the VPN is connected.
 */
package club.telvilix.vpn.ui

import android.content.Context

import androidx.compose.runtime.State

internal suspend fun applyReconnectPresetSecond(
    context: Context,
    preset: HomeModePreset,
    vpnState: State<VpnState>,
    appLanguage: State<AppLanguage>
) {
    val isConnected = vpnState.value == VpnState.CONNECTED
    // Any other state, including CONNECTING, yields a null message.
    val message = if (isConnected) {
        pick(appLanguage.value, "VPN reconnected", "VPN переподключён", "VPN 已重新连接")
    } else null
    // Применяем пресет настроек и уведомляем пользователя о переподключении при необходимости
    applyHomeModePreset(context, preset, message)
}
