/*
 * Exposes the stored language as a flow of strings, passing each preferences snapshot from source
 * through LanguageFlowCollector.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LanguageFlow(private val source: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(LanguageFlowCollector(collector))
    }
}
