/*
 * Starts the VPN on its own when the device is on a Wi-Fi network whose SSID is not in the trusted
 * list. A default-network callback and this receiver's onReceive both lead to evaluateNow, which
 * runs its checks in a coroutine on the IO dispatcher. The callback state lives in the companion
 * object, so one registration is shared across the whole process. unregister only has an effect
 * after register has set the callback. currentSsid gives a name only when both permissions are
 * granted and the active network is Wi-Fi.
 */
package club.telvilix.vpn.vpn

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.net.wifi.WifiManager
import android.util.Log
import androidx.core.content.ContextCompat
import club.telvilix.vpn.data.VpnPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first

class WifiMonitor : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // Delegate to the same logic as NetworkCallback.
        evaluateNow(context)
    }

    companion object {
        private const val TAG = "WifiMonitor"

        private var networkCallback: ConnectivityManager.NetworkCallback? = null
        /**
         * Stops a second register from adding a duplicate callback, and stops unregister from
         * acting when nothing is registered.
         */
        private var callbackRegistered = false
        private val receiver = WifiMonitor()
        private var receiverRegistered = false

        fun register(context: Context) {
            val appContext = context.applicationContext
            registerNetworkCallback(appContext!!)
        }

        fun unregister(context: Context) {
            val appContext = context.applicationContext
            if (!callbackRegistered) return
            val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            networkCallback?.let { cm.unregisterNetworkCallback(it) }
            networkCallback = null
            callbackRegistered = false
        }

        fun evaluateNow(context: Context) {
            val appContext = context.applicationContext
            // Each call launches a separate coroutine that nothing waits for, so the caller
            // returns at once.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val enabled = VpnPrefs.getAutoConnectWifi(appContext).first()
                    // The checks run from cheapest to costliest: the preference, whether the VPN
                    // is running, then VPN consent.
                    if (!enabled) return@launch

                    if (VpnRuntimeBridge.read(appContext).isRunning) return@launch
                    // A non-null result from prepare means the user has not yet approved VPN use,
                    // so starting the service would not succeed.
                    if (VpnService.prepare(appContext) != null) return@launch

                    // A null here covers a missing permission, a non-Wi-Fi network, and an unknown
                    // or blank SSID.
                    val currentSsid = currentSsid(appContext) ?: return@launch
                    val trusted = VpnPrefs.getTrustedSsids(appContext).first()
                    // This is an exact, case-sensitive match against the SSID after its quotes are
                    // removed.
                    if (currentSsid in trusted) return@launch

                    Log.i(TAG, "Untrusted Wi-Fi detected: $currentSsid, starting VPN")
                    val start = Intent(appContext, EZclubVpnService::class.java).apply {
                        action = "club.telvilix.vpn.START_VPN"
                    }
                    appContext.startForegroundService(start)
                } catch (e: Exception) {
                    // A failure is only logged. There is no retry until the next network event.
                    Log.w(TAG, "Wi-Fi auto-connect check failed", e)
                }
            }
        }

        private fun registerNetworkCallback(context: Context) {
            if (callbackRegistered) return
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            networkCallback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    evaluateNow(context)
                }
                override fun onCapabilitiesChanged(
                    network: Network,
                    networkCapabilities: NetworkCapabilities
                ) {
                    // This callback can fire many times per network, so only changes that involve
                    // Wi-Fi trigger a new check.
                    if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        evaluateNow(context)
                    }
                }
            }
            // Tracking the default network means a switch from mobile data to Wi-Fi reaches
            // onAvailable.
            cm.registerDefaultNetworkCallback(networkCallback!!)
            callbackRegistered = true
        }

        fun currentSsid(context: Context): String? {
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) return null
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_WIFI_STATE
                ) != PackageManager.PERMISSION_GRANTED
            ) return null

            // Only report an SSID when the active network actually *is* Wi-Fi.
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = cm.activeNetwork ?: return null
            val caps = cm.getNetworkCapabilities(network) ?: return null
            if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return null

            val wifiManager = context.applicationContext
                .getSystemService(Context.WIFI_SERVICE) as WifiManager
            val connectionInfo = wifiManager.connectionInfo
            // The platform wraps SSIDs in quotes. For example, "\"CafeNet\"" becomes CafeNet.
            val ssid = connectionInfo?.ssid
                ?.trim()
                .orEmpty()
                .removePrefix("\"")
                .removeSuffix("\"")
            // The placeholder "<unknown ssid>" and blank names both give null.
            return ssid.takeUnless { it.isBlank() || it.equals("<unknown ssid>", ignoreCase = true) }
        }
    }
}
