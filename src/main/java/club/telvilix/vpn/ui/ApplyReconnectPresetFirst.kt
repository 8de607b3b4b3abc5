package club.telvilix.vpn.ui

import android.content.Context

/**
 * The message is non-null only when the VPN is CONNECTED. Otherwise applyHomeModePreset receives
 * null.
 */
internal suspend fun applyModePreset(
    context: Context,
    preset: HomeModePreset,
    vpnState: VpnState,
    appLanguage: AppLanguage
) {
    val isConnected = vpnState == VpnState.CONNECTED
    val message = if (isConnected) {
        pick(appLanguage, "VPN reconnected", "VPN переподключён", "VPN 已重新连接")
    } else null
    // Применяем пресет настроек и уведомляем пользователя о переподключении при необходимости
    applyHomeModePreset(context, preset, message)
}
