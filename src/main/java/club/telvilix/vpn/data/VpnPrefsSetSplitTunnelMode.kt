/*
 * Writes the split-tunnel mode string to the preferences store unchanged.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.edit

suspend fun VpnPrefs.setSplitTunnelMode(mode: String) {
    ds.edit { it[VpnPrefs.KEY_SPLIT_TUNNEL_MODE] = mode }
}
