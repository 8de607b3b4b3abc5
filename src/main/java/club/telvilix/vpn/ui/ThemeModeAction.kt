/*
 * Suspending action that saves quickThemeTarget as the theme mode through VpnPrefs, using the
 * given Context.
 */
package club.telvilix.vpn.ui

import android.content.Context

import club.telvilix.vpn.data.VpnPrefs

private class ThemeModeAction(
    private val context: Context,
    private val quickThemeTarget: String,
) {
    suspend fun invoke() {
        VpnPrefs.setThemeMode(context, quickThemeTarget)
    }
}
