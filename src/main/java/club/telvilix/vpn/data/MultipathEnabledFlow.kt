/*
 * Exposes the multipath setting as a Boolean flow, mapping each preferences snapshot from source
 * through MultipathEnabledFlowCollector.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MultipathEnabledFlow(private val source: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(MultipathEnabledFlowCollector(collector))
    }
}
