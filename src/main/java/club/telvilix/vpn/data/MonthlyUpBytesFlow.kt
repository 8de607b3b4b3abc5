/*
 * Maps the preferences stream to the KEY_MONTHLY_UP_BYTES counter by collecting source through
 * MonthlyUpBytesFlowCollector.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MonthlyUpBytesFlow(private val source: Flow<Preferences>) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        source.collect(MonthlyUpBytesFlowCollector(collector))
    }
}
