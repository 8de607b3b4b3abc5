package club.telvilix.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Adds an already normalized SSID to the trusted set.
 */
internal suspend fun MutablePreferences.applyTrustedSsid(normalized: String) {
    // Set union, so re-adding a trusted SSID leaves the set unchanged.
    this[VpnPrefs.KEY_TRUSTED_SSIDS] = (this[VpnPrefs.KEY_TRUSTED_SSIDS] ?: emptySet()) + normalized
}
