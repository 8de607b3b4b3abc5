/*
 * Reads the stored protocol from each snapshot, falling back to "auto" when the key is unset, and
 * emits the id after VpnPrefs.normalizeStoredProtocolId.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ProtocolFlowCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val stored = value[VpnPrefs.KEY_PROTOCOL] ?: "auto"
        collector.emit(VpnPrefs.normalizeStoredProtocolId(stored))
    }
}
