/*
 * Saves the chosen language id through VpnPrefs from a private suspend function.
 */
package club.telvilix.vpn.ui

import android.content.Context
import club.telvilix.vpn.data.VpnPrefs

private suspend fun setLanguageLegal(context: Context, id: String) { VpnPrefs.setLanguage(context, id) }
