/*
 * Calls restartVpnForSettingsChange with the context and a reconnect message chosen for the
 * current appLanguage.
 */
package club.telvilix.vpn.ui

import android.content.Context

class VpnReconnectNotice(private val context: Context, private val appLanguage: AppLanguage) {
    suspend operator fun invoke() {
        // The message comes in English, Russian and Chinese versions, and pick chooses one by
        // appLanguage before the call.
        restartVpnForSettingsChange(
            context,
            pick(
                appLanguage,
                "VPN reconnected. Restart the app.",
                "VPN переподключён. Перезапустите приложение.",
                "VPN 已重新连接。请重启应用。",
            ),
        )
    }
}
