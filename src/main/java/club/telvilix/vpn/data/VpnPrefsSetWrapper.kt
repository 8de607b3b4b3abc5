/*
 * Stores the wrapper string in preferences through one DataStore edit.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.edit

suspend fun VpnPrefs.setWrapper(wrapper: String) {
    ds.edit { it[VpnPrefs.KEY_WRAPPER] = wrapper }
}
