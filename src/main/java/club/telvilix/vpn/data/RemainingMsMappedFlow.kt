/*
 * Wraps a Preferences flow so that each collection routes every upstream emission through
 * RemainingMsMappedCollector, giving collectors the remaining milliseconds.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class RemainingMsMappedFlow(private val upstream: kotlinx.coroutines.flow.Flow<Preferences>) : kotlinx.coroutines.flow.Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        upstream.collect(RemainingMsMappedCollector(collector))
    }
}
