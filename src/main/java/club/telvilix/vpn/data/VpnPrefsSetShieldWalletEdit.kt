/*
 * Stores the wallet under KEY_SHIELD_WALLET with outer whitespace trimmed, so all-whitespace input
 * is stored as an empty string.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun setShieldWalletEdit(preferences: MutablePreferences, wallet: String) {
    preferences[VpnPrefs.KEY_SHIELD_WALLET] = wallet.trim()
}
