/*
 * Maps each preferences snapshot from upstream to the auto-connect flag, and every collect call
 * runs its own upstream collection.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AutoConnectFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
  override suspend fun collect(collector: FlowCollector<Boolean>) {
    upstream.collect(AutoConnectFlowCollector<Any?>(collector))
  }
}
