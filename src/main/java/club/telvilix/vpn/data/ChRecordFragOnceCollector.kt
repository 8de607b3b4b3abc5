/*
 * Forwards KEY_CH_RECORD_FRAG from each snapshot as an Int; a missing key and non-numeric text
 * such as "abc" both yield 0.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ChRecordFragOnceCollector(
    private val downstream: FlowCollector<Int>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(
            (value[VpnPrefs.KEY_CH_RECORD_FRAG] ?: "0").toIntOrNull() ?: 0
        )
    }
}
