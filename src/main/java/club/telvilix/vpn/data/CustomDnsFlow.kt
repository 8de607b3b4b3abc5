/*
 * Exposes the custom DNS setting as a String flow by collecting the source through a new
 * CustomDnsCollector on every collect call.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CustomDnsFlow(
    private val source: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(CustomDnsCollector(collector))
    }
}
