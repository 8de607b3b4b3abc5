/*
 * Emits the selected server id from each snapshot; an unset key becomes an empty string, which is
 * then passed through VpnPrefs.normalizeSelectedServerId like any stored value.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SelectedServerFlowCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val raw = value[VpnPrefs.KEY_SELECTED_SERVER] ?: ""
        collector.emit(VpnPrefs.normalizeSelectedServerId(raw))
    }
}
