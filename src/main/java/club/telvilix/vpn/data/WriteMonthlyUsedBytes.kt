/*
 * Overwrites the stored monthly used byte total with the given Long.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.writeMonthlyUsedBytes(bytes: Long) {
    this[VpnPrefs.KEY_MONTHLY_USED_BYTES] = bytes
}
