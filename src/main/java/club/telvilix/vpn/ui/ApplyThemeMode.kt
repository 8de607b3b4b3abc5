/*
 * Saves the given theme mode through VpnPrefs from a suspending context.
 */
package club.telvilix.vpn.ui

import android.content.Context
import club.telvilix.vpn.data.VpnPrefs

internal suspend fun applyThemeMode(context: Context, quickThemeTarget: String) {
    VpnPrefs.setThemeMode(context, quickThemeTarget)
}
