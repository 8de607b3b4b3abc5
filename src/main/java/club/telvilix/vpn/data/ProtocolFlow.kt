/*
 * Turns each DataStore Preferences snapshot into a protocol id string, collecting upstream through
 * a fresh ProtocolFlowCollector on every collect call.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ProtocolFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(ProtocolFlowCollector(collector))
    }
}
