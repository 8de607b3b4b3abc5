/*
 * Drives a Quick Settings tile that shows whether the VPN is running and toggles it on tap. Both
 * the listening callback and the click handler read the running flag from VpnRuntimeBridge and
 * redraw the tile from it. A tap on a running VPN sends a disconnect intent to EZclubVpnService.
 * When the VPN is stopped and system consent is still missing, the tap opens MainActivity instead.
 * Otherwise the saved connection settings are loaded on an IO coroutine and passed to the service
 * as intent extras.
 */
package club.telvilix.vpn.vpn

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.net.VpnService
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import club.telvilix.vpn.MainActivity
import club.telvilix.vpn.R
import club.telvilix.vpn.data.loadConnectSnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PrismVpnTileService : TileService() {

    override fun onStartListening() {
        super.onStartListening()
        refreshTile()
    }

    override fun onClick() {
        super.onClick()
        val ctx: Context = this

        // The running flag alone decides whether this tap disconnects or connects.
        val state = VpnRuntimeBridge.read(ctx)
        if (state.isRunning) {
            val disconnect = Intent(ctx, EZclubVpnService::class.java).apply {
                action = "club.telvilix.vpn.DISCONNECT"
            }
            startService(disconnect)
        } else {
            // Без prepare()==null не стартуем сервис без системного consent.
            if (VpnService.prepare(ctx) != null) {
                val open = Intent(ctx, MainActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                // unlockAndRun asks the user to unlock the device first if it is locked, then
                // launches the activity and collapses the shade.
                unlockAndRun { startActivityAndCollapse(open) }
            } else {
                // Читаем снимок настроек вне main-потока.
                CoroutineScope(Dispatchers.IO).launch {
                    val snapshot = loadConnectSnapshot(ctx)
                    val connect = Intent(ctx, EZclubVpnService::class.java).apply {
                        action = "club.telvilix.vpn.CONNECT"
                        putExtra("protocol", snapshot.protocolId)
                        putExtra("wrapper", snapshot.wrapperId)
                        putExtra("route", snapshot.routeId)
                        putExtra("multipath", snapshot.multipathEnabled)
                        // The server extra is added only for a non-null, non-blank id; otherwise
                        // the intent carries no server key at all.
                        snapshot.selectedServerId?.takeIf { it.isNotBlank() }?.let { id ->
                            putExtra("server", id)
                        }
                    }
                    // A service started this way must call startForeground promptly, or Android
                    // stops it.
                    startForegroundService(connect)
                }
            }
        }

        refreshTile()
    }

    private fun refreshTile() {
        // qsTile is null while the tile is not bound, and then there is nothing to redraw.
        val tile = qsTile ?: return
        val state = VpnRuntimeBridge.read(this)
        // ACTIVE только когда VPN запущен, иначе INACTIVE.
        tile.state = when {
            state.isRunning -> Tile.STATE_ACTIVE
            else -> Tile.STATE_INACTIVE
        }
        tile.label = "PrismGuard"
        tile.contentDescription = if (state.isRunning) {
            "PrismGuard VPN active"
        } else {
            "PrismGuard VPN inactive"
        }
        // Best-effort иконка; если падает — оставляем дефолт.
        try {
            tile.icon = Icon.createWithResource(this, R.drawable.pg_shield_mono)
        } catch (_: Throwable) {}
        tile.updateTile()
    }
}
