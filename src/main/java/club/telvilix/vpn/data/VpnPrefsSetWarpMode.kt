/*
 * Persists the warp mode flag as a boolean preference value.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.edit

suspend fun VpnPrefs.setWarpMode(enabled: Boolean) {
    ds.edit { it[VpnPrefs.KEY_WARP_MODE] = enabled }
}
