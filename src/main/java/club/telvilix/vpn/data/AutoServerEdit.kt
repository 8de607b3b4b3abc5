package club.telvilix.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

internal class AutoServerEdit(
    private val enabled: Boolean,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        // Stores the auto-server flag in mutable preferences; an instance can be handed over as a
        // suspend preferences edit block.
        prefs[VpnPrefs.KEY_AUTO_SERVER] = enabled
    }
}
