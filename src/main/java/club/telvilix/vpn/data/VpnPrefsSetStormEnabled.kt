/*
 * Persists the storm flag as a boolean preference in one edit.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.edit

suspend fun VpnPrefs.setStormEnabled(enabled: Boolean) {
    ds.edit { it[VpnPrefs.KEY_STORM_ENABLED] = enabled }
}
