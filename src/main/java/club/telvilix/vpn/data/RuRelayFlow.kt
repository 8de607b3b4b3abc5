/*
 * Maps each upstream Preferences snapshot to a relay route id string by collecting it through a
 * fresh RuRelayFlowCollector.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RuRelayFlow(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(RuRelayFlowCollector(collector))
    }
}
