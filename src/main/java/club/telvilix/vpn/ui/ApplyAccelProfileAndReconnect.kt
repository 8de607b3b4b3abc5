/*
 * Stores the AccelProfile through VpnPrefs first, then calls restartVpnForSettingsChange with
 * reconnectMsg, but only when isConnected is true.
 */
package club.telvilix.vpn.ui

import android.content.Context
import club.telvilix.vpn.data.AccelProfile
import club.telvilix.vpn.data.VpnPrefs

internal suspend fun applyAccelProfileAndReconnect(
    context: Context,
    profile: AccelProfile,
    isConnected: Boolean,
    reconnectMsg: String
) {
    VpnPrefs.applyAccelProfile(context, profile)
    if (isConnected) restartVpnForSettingsChange(context, reconnectMsg)
}
