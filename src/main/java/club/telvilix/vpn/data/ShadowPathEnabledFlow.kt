/*
 * Maps each upstream Preferences snapshot to the KEY_SHADOWPATH_ENABLED flag by collecting through
 * a new ShadowPathEnabledFlowCollector.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ShadowPathEnabledFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(ShadowPathEnabledFlowCollector(collector))
    }
}
