/*
 * Wraps a Preferences flow so that each collection routes every upstream emission through
 * SnapshotMappedCollector, giving collectors a SubscriptionSnapshot per emission.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SnapshotMappedFlow(private val upstream: kotlinx.coroutines.flow.Flow<Preferences>) : kotlinx.coroutines.flow.Flow<SubscriptionSnapshot> {
    override suspend fun collect(collector: FlowCollector<SubscriptionSnapshot>) {
        upstream.collect(SnapshotMappedCollector(collector))
    }
}
