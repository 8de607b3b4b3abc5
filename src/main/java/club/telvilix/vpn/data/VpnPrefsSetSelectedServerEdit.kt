/*
 * Stores the string unchanged under KEY_SELECTED_SERVER, with no normalizing step, unlike the
 * protocol and relay edits.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun setSelectedServerEdit(preferences: MutablePreferences, normalized: String) {
    preferences[VpnPrefs.KEY_SELECTED_SERVER] = normalized
}
