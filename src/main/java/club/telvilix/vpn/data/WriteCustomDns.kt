/*
 * Stores the custom DNS string only after passing it through VpnPrefs.normalizeCustomDns.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.writeCustomDns(dnsServers: String) {
    this[VpnPrefs.KEY_CUSTOM_DNS] = VpnPrefs.normalizeCustomDns(dnsServers)
}
