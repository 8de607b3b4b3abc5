/*
 * Each collect call wraps the downstream collector in ChRecordFragOnceCollector, so one Int is
 * emitted per preference snapshot for as long as the source keeps emitting.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Читает KEY_CH_RECORD_FRAG как Int. */
class ChRecordFragOnceFlow(
    private val source: Flow<Preferences>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(ChRecordFragOnceCollector(collector))
    }
}
