/*
 * Emits the KEY_SHIELD_BROADCAST_PRIVACY_ENABLED flag from each snapshot; unlike the other Boolean
 * preferences in this package, it defaults to true when unset.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ShieldBroadcastPrivacyEnabledFlowCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[VpnPrefs.KEY_SHIELD_BROADCAST_PRIVACY_ENABLED] ?: true)
    }
}
