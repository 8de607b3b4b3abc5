/*
 * Emits the KEY_QS_TILE_PROMPT_SHOWN value of each snapshot, treating a missing key as false so
 * downstream always receives a Boolean.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class QsTilePromptShownFlowCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[VpnPrefs.KEY_QS_TILE_PROMPT_SHOWN] ?: false)
    }
}
