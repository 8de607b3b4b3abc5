/*
 * Maps each Preferences value to the flag stored under KEY_PROMO_USED, treating an absent key as
 * false.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PromoUsedMappedCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SubscriptionManager.KEY_PROMO_USED] ?: false)
    }
}
