/*
 * Reads KEY_MONTHLY_DOWN_BYTES from each Preferences and emits it, defaulting to 0L, so downstream
 * never receives null.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class MonthlyDownBytesFlowCollector<T>(private val collector: FlowCollector<Long>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val it = value as Preferences
        val bytes = it[VpnPrefs.KEY_MONTHLY_DOWN_BYTES]
        collector.emit(bytes ?: 0L)
    }
}
