/*
 * Maps the preferences stream to the KEY_MONTHLY_USED_BYTES counter, one Long per snapshot,
 * through MonthlyUsedBytesFlowCollector.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MonthlyUsedBytesFlow(private val source: Flow<Preferences>) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        source.collect(MonthlyUsedBytesFlowCollector(collector))
    }
}
