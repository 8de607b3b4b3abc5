/*
 * Emits the KEY_SHADOWPATH_ENABLED flag from each snapshot, reporting false when the key has never
 * been stored.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ShadowPathEnabledFlowCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[VpnPrefs.KEY_SHADOWPATH_ENABLED] ?: false)
    }
}
