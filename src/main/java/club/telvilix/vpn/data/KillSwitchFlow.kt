/*
 * Exposes the kill switch setting as a Boolean flow, subscribing to the source through a fresh
 * KillSwitchCollector on every collect call.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class KillSwitchFlow(
    private val source: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(KillSwitchCollector(collector))
    }
}
