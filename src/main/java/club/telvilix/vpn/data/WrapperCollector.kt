/*
 * Emits downstream the stored wrapper string from each Preferences snapshot, substituting "none"
 * when the key is absent.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class WrapperCollector(
    private val downstream: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[VpnPrefs.KEY_WRAPPER] ?: "none")
    }
}
