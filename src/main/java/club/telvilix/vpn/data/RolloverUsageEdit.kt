package club.telvilix.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

internal class RolloverUsageEdit(
    private val now: Long,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        // 2592000000 ms is 30 days. Expiry is checked only when this edit runs, so a late run
        // starts the next window from now.
        val reset = prefs[VpnPrefs.KEY_USAGE_RESET_EPOCH] ?: 0L
        when {
            reset <= 0L -> {
                // First run: start a 30-day usage window.
                prefs[VpnPrefs.KEY_USAGE_RESET_EPOCH] = now + 2592000000L
            }
            now >= reset -> {
                // Window expired — zero counters + reseat clock for the next 30 days.
                prefs[VpnPrefs.KEY_MONTHLY_USED_BYTES] = 0L
                prefs[VpnPrefs.KEY_MONTHLY_DOWN_BYTES] = 0L
                prefs[VpnPrefs.KEY_MONTHLY_UP_BYTES] = 0L
                prefs[VpnPrefs.KEY_USAGE_RESET_EPOCH] = now + 2592000000L
            }
        }
    }
}
