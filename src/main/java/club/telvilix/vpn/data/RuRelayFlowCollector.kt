/*
 * Reads KEY_RU_RELAY from each snapshot, defaulting to "off" when absent, and emits the result of
 * VpnPrefs.normalizeStoredRouteId on it.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class RuRelayFlowCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val stored = value[VpnPrefs.KEY_RU_RELAY] ?: "off"
        collector.emit(VpnPrefs.normalizeStoredRouteId(stored))
    }
}
