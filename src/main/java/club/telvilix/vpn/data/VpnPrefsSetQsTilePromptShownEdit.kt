/*
 * Sets the KEY_QS_TILE_PROMPT_SHOWN flag in the given MutablePreferences to the shown value.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun setQsTilePromptShownEdit(preferences: MutablePreferences, shown: Boolean) {
    preferences[VpnPrefs.KEY_QS_TILE_PROMPT_SHOWN] = shown
}
