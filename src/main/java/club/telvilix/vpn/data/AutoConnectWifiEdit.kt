package club.telvilix.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

internal class AutoConnectWifiEdit(
    private val enabled: Boolean,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        // Stores the Wi-Fi auto-connect flag in mutable preferences; an instance serves as a
        // suspend preferences edit block.
        prefs[VpnPrefs.KEY_AUTO_CONNECT_WIFI] = enabled
    }
}
