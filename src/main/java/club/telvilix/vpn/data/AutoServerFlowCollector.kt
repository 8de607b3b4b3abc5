/*
 * Forwards the auto-server flag from each Preferences snapshot, and unlike the auto-connect flags
 * it defaults to true when unset.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class AutoServerFlowCollector<T>(private val unsafeFlow: FlowCollector<Boolean>) :
    FlowCollector<Any?> {
  override suspend fun emit(`value`: Any?) {
    val newValue = (value as Preferences)[VpnPrefs.KEY_AUTO_SERVER] ?: true
    unsafeFlow.emit(newValue)
  }
}
