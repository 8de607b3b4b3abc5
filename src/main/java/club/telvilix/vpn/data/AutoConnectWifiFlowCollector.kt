/*
 * Forwards KEY_AUTO_CONNECT_WIFI from each emitted snapshot and defaults to false, while a value
 * that is not Preferences throws on the cast.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class AutoConnectWifiFlowCollector<T>(private val unsafeFlow: FlowCollector<Boolean>) :
    FlowCollector<Any?> {
  override suspend fun emit(`value`: Any?) {
    val newValue = (value as Preferences)[VpnPrefs.KEY_AUTO_CONNECT_WIFI] ?: false
    unsafeFlow.emit(newValue)
  }
}
