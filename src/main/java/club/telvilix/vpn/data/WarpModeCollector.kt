/*
 * Turns each Preferences snapshot into the warp-mode flag and emits it downstream, using false
 * while the key is unset.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class WarpModeCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[VpnPrefs.KEY_WARP_MODE] ?: false)
    }
}
