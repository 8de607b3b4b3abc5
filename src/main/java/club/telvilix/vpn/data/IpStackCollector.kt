/*
 * Forwards the stored KEY_IP_STACK string unchanged for each snapshot, falling back to "ipv4" when
 * the key is absent.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class IpStackCollector(
    private val downstream: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[VpnPrefs.KEY_IP_STACK] ?: "ipv4")
    }
}
