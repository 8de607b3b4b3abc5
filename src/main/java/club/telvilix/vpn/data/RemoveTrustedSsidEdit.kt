/*
 * Takes one SSID string out of the stored trusted-SSID set, as a suspend preferences edit.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

internal class RemoveTrustedSsidEdit(
    private val normalized: String,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        // A missing set counts as empty, so the key is still written, and removing an absent entry
        // leaves contents unchanged.
        prefs[VpnPrefs.KEY_TRUSTED_SSIDS] = (prefs[VpnPrefs.KEY_TRUSTED_SSIDS] ?: emptySet()) -
            normalized
    }
}
