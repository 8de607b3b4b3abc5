/*
 * Turns each preference snapshot into exactly one Boolean emission of KEY_BYPASS_RU, and reads an
 * absent key as true, so bypass is on by default.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class BypassRuCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[VpnPrefs.KEY_BYPASS_RU] ?: true)
    }
}
