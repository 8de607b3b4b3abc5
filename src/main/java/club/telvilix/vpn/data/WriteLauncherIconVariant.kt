/*
 * Writes the launcher icon variant string unchanged into the edited preferences.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.writeLauncherIconVariant(variant: String) {
    this[VpnPrefs.KEY_LAUNCHER_ICON_VARIANT] = variant
}
