/*
 * Boolean flow that, on each collect, collects the upstream preferences through WarpModeCollector,
 * so each snapshot yields one warp-mode value.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class WarpModeFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(WarpModeCollector(collector))
    }
}
