/*
 * Emits the milliseconds left until the stored expiry time, never negative.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class RemainingMsMappedCollector(private val collector: FlowCollector<Long>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val expireAt = value[SubscriptionManager.KEY_EXPIRE_AT] ?: 0L
        val rem = expireAt - System.currentTimeMillis()
        // An expiry 1000 ms in the past gives rem = -1000, emitted as 0; a missing key likewise
        // ends at 0.
        collector.emit(if (rem > 0) rem else 0L)
    }
}
