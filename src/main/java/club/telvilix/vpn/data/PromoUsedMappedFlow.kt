/*
 * Wraps a Preferences flow so that each collection routes every upstream emission through
 * PromoUsedMappedCollector, giving collectors the promo-used Boolean.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PromoUsedMappedFlow(private val upstream: kotlinx.coroutines.flow.Flow<Preferences>) : kotlinx.coroutines.flow.Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(PromoUsedMappedCollector(collector))
    }
}
