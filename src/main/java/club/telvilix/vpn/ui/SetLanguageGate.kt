package club.telvilix.vpn.ui

import android.content.Context
import club.telvilix.vpn.data.VpnPrefs

/**
 * Persist the selected app language.
 */
internal suspend fun applyLanguage(context: Context, id: String) {
    // The id is not checked here; it goes straight to preferences.
    VpnPrefs.setLanguage(context, id)
}
