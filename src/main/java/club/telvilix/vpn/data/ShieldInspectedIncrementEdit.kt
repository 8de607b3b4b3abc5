/*
 * Adds delta to a per-day inspected count, starting over from zero whenever the stored day differs
 * from today.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

internal class ShieldInspectedIncrementEdit(
    private val today: String,
    private val delta: Long,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        // Example: stored day equals today with count 5, delta 3 gives 8; a different or missing
        // day gives 3.
        val base = if (prefs[VpnPrefs.KEY_SHIELD_INSPECTED_DAY] == today) {
            prefs[VpnPrefs.KEY_SHIELD_INSPECTED_TODAY] ?: 0L
        } else {
            0L
        }
        // Writing the day on every call lets later calls on the same day keep adding.
        prefs[VpnPrefs.KEY_SHIELD_INSPECTED_DAY] = today
        prefs[VpnPrefs.KEY_SHIELD_INSPECTED_TODAY] = base + delta
    }
}
