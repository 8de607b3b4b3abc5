/*
 * Sets the KEY_SHIELD_RECIPIENT_GUARD_ENABLED flag in the given MutablePreferences to the enabled
 * value.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun setShieldRecipientGuardEnabledEdit(preferences: MutablePreferences, enabled: Boolean) {
    preferences[VpnPrefs.KEY_SHIELD_RECIPIENT_GUARD_ENABLED] = enabled
}
