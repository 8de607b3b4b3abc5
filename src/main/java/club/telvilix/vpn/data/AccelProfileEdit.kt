/*
 * Writes the given profile's id to the accel-profile preference key, as a suspend preferences edit
 * function.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

internal class AccelProfileEdit(
    private val profile: AccelProfile,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[VpnPrefs.KEY_ACCEL_PROFILE] = profile.id
    }
}
