/*
 * Emits VpnPrefs.normalizeDnsProvider applied to each snapshot's KEY_DNS_PROVIDER; a missing key
 * is passed as null, so the normalizer decides that result.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DnsProviderCollector(
    private val downstream: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(VpnPrefs.normalizeDnsProvider(value[VpnPrefs.KEY_DNS_PROVIDER]))
    }
}
