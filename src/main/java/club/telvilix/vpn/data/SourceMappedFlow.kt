/*
 * Wraps a Preferences flow so that each collection routes every upstream emission through
 * SourceMappedCollector, giving collectors the source string.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SourceMappedFlow(private val upstream: kotlinx.coroutines.flow.Flow<Preferences>) : kotlinx.coroutines.flow.Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(SourceMappedCollector(collector))
    }
}
