/*
 * Exposes the DNS provider as a String flow, subscribing to the source through a fresh
 * DnsProviderCollector on each collect call.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DnsProviderFlow(
    private val source: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(DnsProviderCollector(collector))
    }
}
