/*
 * Emits the KEY_LANGUAGE value once per received Preferences, or "en" when it is unset; a
 * non-Preferences value fails the cast.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LanguageFlowCollector<T>(private val collector: FlowCollector<String>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val it = value as Preferences
        val language = it[VpnPrefs.KEY_LANGUAGE]
        collector.emit(language ?: "en")
    }
}
