/*
 * Wraps a Preferences flow so that each collection passes every upstream emission through
 * ExpireAtMappedCollector, giving collectors a Long expiry time.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ExpireAtMappedFlow(private val upstream: kotlinx.coroutines.flow.Flow<Preferences>) : kotlinx.coroutines.flow.Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        upstream.collect(ExpireAtMappedCollector(collector))
    }
}
