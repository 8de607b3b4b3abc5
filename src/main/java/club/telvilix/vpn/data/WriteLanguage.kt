/*
 * Writes the language string unchanged into the preferences being edited.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.writeLanguage(language: String) {
    this[VpnPrefs.KEY_LANGUAGE] = language
}
