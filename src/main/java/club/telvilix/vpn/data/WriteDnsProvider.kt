/*
 * Stores the DNS provider string after passing it through VpnPrefs.normalizeDnsProvider.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.writeDnsProvider(provider: String) {
    this[VpnPrefs.KEY_DNS_PROVIDER] = VpnPrefs.normalizeDnsProvider(provider)
}
