package club.telvilix.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

internal class AutoConnectEdit(
    private val enabled: Boolean,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        // Stores the auto-connect flag in mutable preferences; an instance can be passed wherever
        // a suspend preferences edit block is taken.
        prefs[VpnPrefs.KEY_AUTO_CONNECT] = enabled
    }
}
