/*
 * Saves the usage reset epoch as a long preference value.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.edit

suspend fun VpnPrefs.setUsageResetEpoch(epoch: Long) {
    ds.edit { it[VpnPrefs.KEY_USAGE_RESET_EPOCH] = epoch }
}
