/*
 * Saves the split-tunnel app set as one comma-joined preference string.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.edit

suspend fun VpnPrefs.setSplitTunnelApps(apps: Set<String>) {
    ds.edit { it[VpnPrefs.KEY_SPLIT_TUNNEL_APPS] = apps.joinToString(",") }
}
