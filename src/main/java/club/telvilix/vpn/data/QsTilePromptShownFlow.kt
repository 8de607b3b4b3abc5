/*
 * Maps each upstream Preferences snapshot to the KEY_QS_TILE_PROMPT_SHOWN flag by collecting
 * through a new QsTilePromptShownFlowCollector.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class QsTilePromptShownFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(QsTilePromptShownFlowCollector(collector))
    }
}
