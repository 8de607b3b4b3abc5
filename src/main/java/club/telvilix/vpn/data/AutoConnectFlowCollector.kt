/*
 * Forwards the auto-connect flag from each emitted Preferences snapshot, as false when unset, with
 * one emission per snapshot even if the flag is unchanged.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class AutoConnectFlowCollector<T>(private val unsafeFlow: FlowCollector<Boolean>) :
    FlowCollector<Any?> {
  override suspend fun emit(`value`: Any?) {
    val newValue = (value as Preferences)[VpnPrefs.KEY_AUTO_CONNECT] ?: false
    unsafeFlow.emit(newValue)
  }
}
