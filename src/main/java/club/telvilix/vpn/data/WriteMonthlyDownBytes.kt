/*
 * Overwrites the stored monthly download byte total with the given Long.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.writeMonthlyDownBytes(bytes: Long) {
    this[VpnPrefs.KEY_MONTHLY_DOWN_BYTES] = bytes
}
