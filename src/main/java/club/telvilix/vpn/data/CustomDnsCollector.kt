/*
 * Emits the custom DNS setting from each snapshot after passing it through
 * VpnPrefs.normalizeCustomDns; an absent key reaches the normalizer as an empty string.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class CustomDnsCollector(
    private val downstream: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(
            VpnPrefs.normalizeCustomDns(value[VpnPrefs.KEY_CUSTOM_DNS].orEmpty())
        )
    }
}
