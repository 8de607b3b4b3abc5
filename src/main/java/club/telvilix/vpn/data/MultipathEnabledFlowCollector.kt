/*
 * Emits KEY_MULTIPATH_ENABLED for every received Preferences, treating a missing key as false; a
 * non-Preferences value fails the cast.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class MultipathEnabledFlowCollector<T>(private val collector: FlowCollector<Boolean>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val it = value as Preferences
        val enabled = it[VpnPrefs.KEY_MULTIPATH_ENABLED]
        collector.emit(enabled ?: false)
    }
}
