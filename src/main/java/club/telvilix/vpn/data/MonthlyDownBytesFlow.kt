/*
 * Maps the preferences stream to the KEY_MONTHLY_DOWN_BYTES counter, one Long per snapshot, via
 * MonthlyDownBytesFlowCollector wrapping the downstream collector.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MonthlyDownBytesFlow(private val source: Flow<Preferences>) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        source.collect(MonthlyDownBytesFlowCollector(collector))
    }
}
