/*
 * Adapts a stream of preference snapshots into a Boolean stream by collecting the source through a
 * new BlockAdsCollector on each collect call.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class BlockAdsFlow(
    private val source: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(BlockAdsCollector(collector))
    }
}
