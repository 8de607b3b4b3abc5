/*
 * Stores the IP stack mode string as given, with no normalization.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.writeIpStack(mode: String) {
    this[VpnPrefs.KEY_IP_STACK] = mode
}
