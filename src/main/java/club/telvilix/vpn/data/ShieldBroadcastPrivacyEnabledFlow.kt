/*
 * Maps each upstream Preferences snapshot to the KEY_SHIELD_BROADCAST_PRIVACY_ENABLED flag by
 * collecting it through a fresh ShieldBroadcastPrivacyEnabledFlowCollector each time.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ShieldBroadcastPrivacyEnabledFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(ShieldBroadcastPrivacyEnabledFlowCollector(collector))
    }
}
