/*
 * Turns a preferences stream into launcher icon variant names, one per snapshot, by collecting
 * source through LauncherIconVariantFlowCollector.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LauncherIconVariantFlow(private val source: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(LauncherIconVariantFlowCollector(collector))
    }
}
