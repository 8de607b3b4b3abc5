/*
 * Emits KEY_MONTHLY_UP_BYTES once per incoming Preferences, using 0L when absent; values that are
 * not Preferences throw at the cast.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class MonthlyUpBytesFlowCollector<T>(private val collector: FlowCollector<Long>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val it = value as Preferences
        val bytes = it[VpnPrefs.KEY_MONTHLY_UP_BYTES]
        collector.emit(bytes ?: 0L)
    }
}
