/*
 * Writes the protocol under VpnPrefs.KEY_PROTOCOL, first passing it through
 * VpnPrefs.normalizeStoredProtocolId.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun setProtocolEdit(preferences: MutablePreferences, protocol: String) {
    preferences[VpnPrefs.KEY_PROTOCOL] = VpnPrefs.normalizeStoredProtocolId(protocol)
}
