/*
 * Turns each Preferences value into a Boolean that is true only when the stored expiry is later
 * than the current clock; a missing key reads as 0, so false.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class IsActiveMappedCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // End date in the future = subscription valid.
        val expireAt = value[SubscriptionManager.KEY_EXPIRE_AT] ?: 0L
        // The clock is read only when upstream emits, so this does not turn false by itself once
        // the expiry passes.
        collector.emit(expireAt > System.currentTimeMillis())
    }
}
