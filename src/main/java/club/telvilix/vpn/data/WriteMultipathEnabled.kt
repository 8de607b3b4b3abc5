/*
 * Sets the multipath Boolean preference inside a DataStore preferences edit.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.writeMultipathEnabled(enabled: Boolean) {
    this[VpnPrefs.KEY_MULTIPATH_ENABLED] = enabled
}
