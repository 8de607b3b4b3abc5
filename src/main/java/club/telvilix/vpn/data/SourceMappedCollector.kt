/*
 * Maps each Preferences value to the string stored under KEY_SOURCE, emitting an empty string when
 * the key is absent.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SourceMappedCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SubscriptionManager.KEY_SOURCE] ?: "")
    }
}
