/*
 * Exposes the IP stack setting as a String flow, collecting the source through a new
 * IpStackCollector each time it is collected.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class IpStackFlow(
    private val source: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(IpStackCollector(collector))
    }
}
