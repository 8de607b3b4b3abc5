/*
 * Records whether terms were accepted as a boolean DataStore preference.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.edit

suspend fun VpnPrefs.setTermsAccepted(accepted: Boolean) {
    ds.edit { it[VpnPrefs.KEY_TERMS_ACCEPTED] = accepted }
}
