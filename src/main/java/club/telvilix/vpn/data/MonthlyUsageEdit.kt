package club.telvilix.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Monthly usage counter update, applied inside a DataStore `edit { }` block.
 *
 * While the current window is open, the totals and the per-direction split are added to.
 * Otherwise a new window starts from this call's values.
 */
internal suspend fun MutablePreferences.applyMonthlyUsage(now: Long, total: Long, d: Long, u: Long) {
    // A missing epoch reads as 0, so the first call always opens a new window.
    val resetEpoch = this[VpnPrefs.KEY_USAGE_RESET_EPOCH] ?: 0L
    // The window is open only while now is strictly before the epoch; at equality it restarts.
    if (resetEpoch > 0 && now < resetEpoch) {
        this[VpnPrefs.KEY_MONTHLY_USED_BYTES] =
            (this[VpnPrefs.KEY_MONTHLY_USED_BYTES] ?: 0L) + total
        this[VpnPrefs.KEY_MONTHLY_DOWN_BYTES] =
            (this[VpnPrefs.KEY_MONTHLY_DOWN_BYTES] ?: 0L) + d
        this[VpnPrefs.KEY_MONTHLY_UP_BYTES] =
            (this[VpnPrefs.KEY_MONTHLY_UP_BYTES] ?: 0L) + u
    } else {
        // Epoch not set or expired → open a fresh 30-day window, and reset the per-direction
        // split with it.
        this[VpnPrefs.KEY_USAGE_RESET_EPOCH] = now + 2_592_000_000L
        // 2_592_000_000 ms is 30 × 86_400_000, one 30-day window.
        this[VpnPrefs.KEY_MONTHLY_USED_BYTES] = total
        this[VpnPrefs.KEY_MONTHLY_DOWN_BYTES] = d
        this[VpnPrefs.KEY_MONTHLY_UP_BYTES] = u
    }
}
