/*
 * Forwards KEY_MONTHLY_USED_BYTES from each Preferences snapshot, substituting 0L when unset, so a
 * fresh store reads as zero usage.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class MonthlyUsedBytesFlowCollector<T>(private val collector: FlowCollector<Long>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val it = value as Preferences
        val bytes = it[VpnPrefs.KEY_MONTHLY_USED_BYTES]
        collector.emit(bytes ?: 0L)
    }
}
