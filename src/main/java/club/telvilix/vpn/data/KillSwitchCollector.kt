/*
 * Emits KEY_KILL_SWITCH from each snapshot and treats an absent key as false, so the kill switch
 * is off by default.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class KillSwitchCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[VpnPrefs.KEY_KILL_SWITCH] ?: false)
    }
}
