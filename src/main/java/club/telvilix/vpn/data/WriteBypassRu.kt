/*
 * Sets the bypass-RU Boolean preference inside a DataStore preferences edit.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.writeBypassRu(enabled: Boolean) {
    this[VpnPrefs.KEY_BYPASS_RU] = enabled
}
