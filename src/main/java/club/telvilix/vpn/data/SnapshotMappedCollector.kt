/*
 * Builds one SubscriptionSnapshot per Preferences value from the stored expiry, source and source
 * id, using 0 and empty strings for absent keys.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SnapshotMappedCollector(private val collector: FlowCollector<SubscriptionSnapshot>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Read once, so the active flag and the expiry in the snapshot always come from the same
        // value.
        val expireAt = value[SubscriptionManager.KEY_EXPIRE_AT] ?: 0L
        collector.emit(
            SubscriptionSnapshot(
                expireAt > System.currentTimeMillis(),
                expireAt,
                value[SubscriptionManager.KEY_SOURCE] ?: "",
                value[SubscriptionManager.KEY_SOURCE_ID] ?: ""
            )
        )
    }
}
