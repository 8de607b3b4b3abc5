/*
 * Forwards the acceleration-profile value from each emitted Preferences snapshot, and substitutes
 * AccelProfile.BALANCED's id when the key is unset.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class AccelProfileFlowCollector<T>(private val unsafeFlow: FlowCollector<String>) :
    FlowCollector<Any?> {
  override suspend fun emit(`value`: Any?) {
    // The value must be Preferences, or this cast throws.
    val newValue = (value as Preferences)[VpnPrefs.KEY_ACCEL_PROFILE] ?: AccelProfile.BALANCED.id
    unsafeFlow.emit(newValue)
  }
}
