/*
 * Maps each upstream Preferences snapshot to the selected server id by collecting it through a new
 * SelectedServerFlowCollector per collect call.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SelectedServerFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(SelectedServerFlowCollector(collector))
    }
}
