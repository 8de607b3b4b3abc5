/*
 * Forwards each Preferences value downstream as the expiry time stored under KEY_EXPIRE_AT,
 * emitting 0 when that key is absent.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ExpireAtMappedCollector(private val collector: FlowCollector<Long>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SubscriptionManager.KEY_EXPIRE_AT] ?: 0L)
    }
}
