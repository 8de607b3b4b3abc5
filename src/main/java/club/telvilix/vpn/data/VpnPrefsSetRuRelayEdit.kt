/*
 * Writes the server under VpnPrefs.KEY_RU_RELAY, first passing it through
 * VpnPrefs.normalizeStoredRouteId.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun setRuRelayEdit(preferences: MutablePreferences, server: String) {
    preferences[VpnPrefs.KEY_RU_RELAY] = VpnPrefs.normalizeStoredRouteId(server)
}
