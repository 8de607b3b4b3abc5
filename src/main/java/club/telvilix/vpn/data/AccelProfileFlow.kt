/*
 * Maps each preferences snapshot from upstream to the stored acceleration-profile id, and every
 * collect call runs its own upstream collection.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AccelProfileFlow(private val upstream: Flow<Preferences>) : Flow<String> {
  override suspend fun collect(collector: FlowCollector<String>) {
    upstream.collect(AccelProfileFlowCollector<Any?>(collector))
  }
}
