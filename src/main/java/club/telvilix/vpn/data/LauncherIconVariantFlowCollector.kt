/*
 * Forwards KEY_LAUNCHER_ICON_VARIANT from each Preferences snapshot, or "mono" when the key is
 * missing; unchanged repeats are emitted again, not filtered.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LauncherIconVariantFlowCollector<T>(private val collector: FlowCollector<String>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val it = value as Preferences
        val variant = it[VpnPrefs.KEY_LAUNCHER_ICON_VARIANT]
        collector.emit(variant ?: "mono")
    }
}
