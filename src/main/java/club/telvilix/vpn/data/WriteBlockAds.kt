/*
 * Sets the block-ads Boolean preference inside a DataStore edit.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.writeBlockAds(enabled: Boolean) {
    this[VpnPrefs.KEY_BLOCK_ADS] = enabled
}
