/*
 * Forwards the block-ads flag from each emitted Preferences snapshot to the wrapped collector, and
 * emits false while the key is unset.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class BlockAdsFlowCollector<T>(private val unsafeFlow: FlowCollector<Boolean>) :
    FlowCollector<Any?> {
  override suspend fun emit(`value`: Any?) {
    val newValue = (value as Preferences)[VpnPrefs.KEY_BLOCK_ADS] ?: false
    unsafeFlow.emit(newValue)
  }
}
