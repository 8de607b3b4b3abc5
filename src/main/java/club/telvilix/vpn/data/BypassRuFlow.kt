/*
 * Exposes the bypass setting as a Boolean flow: each collect call subscribes to the source anew
 * through a fresh BypassRuCollector, one emission per snapshot.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BypassRuFlow(
    private val source: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(BypassRuCollector(collector))
    }
}
