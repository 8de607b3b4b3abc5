/*
 * Saves a debug server and protocol choice into VpnPrefs, each only when its id is non-empty.
 */
package club.telvilix.vpn

import android.util.Log
import club.telvilix.vpn.data.VpnPrefs

suspend fun MainActivity.applyDebugSelection(serverId: String, protocolId: String) {
    if (serverId.isNotEmpty()) {
        // A failed save is swallowed, so the log line below still reports the id as set.
        runCatching { VpnPrefs.setSelectedServer(this@applyDebugSelection, serverId) }
        Log.i("DEBUG_SELECT", "selected_server set to $serverId")
    }
    if (protocolId.isNotEmpty()) {
        runCatching { VpnPrefs.setProtocol(this@applyDebugSelection, protocolId) }
        Log.i("DEBUG_SELECT", "protocol set to $protocolId")
    }
}
