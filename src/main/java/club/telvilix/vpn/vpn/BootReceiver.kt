/*
 * Listens for the boot-completed broadcast and starts the VPN service in the foreground with the
 * START_VPN action. It does so only if the stored auto-connect preference is on and VPN consent is
 * already granted. The preference is read on an IO coroutine while goAsync keeps the broadcast
 * pending.
 */
package club.telvilix.vpn.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.util.Log
import androidx.core.content.ContextCompat
import club.telvilix.vpn.data.VpnPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Restores the VPN after a reboot when "Auto-connect on startup" is on. */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Every other action that reaches this receiver is ignored.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        val appContext = context.applicationContext
        // The pending result must be finished exactly once; the finally block ensures that even
        // when the preference read throws.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Without standing VPN consent the service could not establish the tunnel.
                if (VpnPrefs.getAutoConnect(appContext).first() && VpnService.prepare(appContext) == null) {
                    Log.i("EZclubVPN", "Boot completed, auto-connect on: starting VPN")
                    ContextCompat.startForegroundService(
                        appContext,
                        Intent(appContext, EZclubVpnService::class.java).setAction("club.telvilix.vpn.START_VPN"),
                    )
                }
            } finally {
                pending.finish()
            }
        }
    }
}
