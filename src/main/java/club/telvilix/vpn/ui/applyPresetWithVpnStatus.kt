/*
 * Applies a home-mode preset and passes a localized reconnect notice only when the VPN state is
 * CONNECTED. Any other state, including CONNECTING, passes null.
 */
package club.telvilix.vpn.ui

import android.content.Context
import androidx.compose.runtime.State

internal suspend fun applyPresetWithVpnStatus(
    context: Context,
    preset: HomeModePreset,
    vpnState: State<VpnState>,
    appLanguage: State<AppLanguage>
) {
    val notice = if (vpnState.value == VpnState.CONNECTED) {
        pick(
            appLanguage.value,
            "VPN reconnected",
            "VPN переподключён",
            "VPN 已重新连接"
        )
    } else {
        null
    }
    applyHomeModePreset(context, preset, notice)
}
