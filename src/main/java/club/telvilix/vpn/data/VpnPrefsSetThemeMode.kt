/*
 * Stores the theme mode string in preferences in one edit.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.edit

suspend fun VpnPrefs.setThemeMode(mode: String) {
    ds.edit { it[VpnPrefs.KEY_THEME_MODE] = mode }
}
