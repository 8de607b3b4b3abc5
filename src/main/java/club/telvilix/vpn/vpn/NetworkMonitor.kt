/*
 * Tracks the non-VPN network carrying the tunnel and sends its handle and interface name to
 * RustTun. It also tells the VPN service which network to use underneath. register() installs a
 * ConnectivityManager callback whose closure holds lastNetwork, waitingForNetwork and
 * lastSwitchTime. A network coming back after a loss, or a change to a different network, launches
 * restartForHandover, and restarts are held at least 3 seconds apart. With multipath enabled, the
 * callback still records the underlay but skips setUnderlyingNetworks and any restart.
 * refreshUnderlyingNetwork gives a one-off query, and unregister removes the callback installed by
 * register.
 */
package club.telvilix.vpn.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class NetworkMonitor(
    private val service: EZclubVpnService,
    private val scopeProvider: () -> kotlinx.coroutines.CoroutineScope,
    private val isRunning: () -> Boolean,
    private val isDisconnecting: () -> Boolean,
    private val isMultipathEnabled: () -> Boolean = { false },
    private val restartForHandover: suspend () -> Unit,
    private val onWaitingForNetwork: () -> Unit,
) {
    // Written from the connectivity callback thread and read from other threads, so writes need to
    // be visible across threads.
    @Volatile
    private var activeUnderlyingNetwork: Network? = null

    // Null before register and after unregister. It holds the exact callback so unregister can
    // remove it.
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    fun currentUnderlyingNetwork(): Network? = activeUnderlyingNetwork

    // Returns the default network, or the last cached underlay when the default is a VPN such as
    // this service's own tunnel.
    fun refreshUnderlyingNetwork(): Network? {
        return try {
            val manager = service.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = manager.activeNetwork
            val network = if (
                activeNetwork != null &&
                manager.getNetworkCapabilities(activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
            ) {
                activeUnderlyingNetwork // A VPN network is never used as the underlay
            } else {
                activeNetwork
            }
            // A null result leaves the cache untouched, but RustTun still gets handle 0 and an
            // empty interface name.
            if (network != null) activeUnderlyingNetwork = network
            RustTun.setDefaultUnderlyingNetworkHandle(network?.networkHandle ?: 0L)
            val underlayIfName = network?.let { manager.getLinkProperties(it)?.interfaceName }.orEmpty()
            RustTun.setUnderlayInterfaceName(underlayIfName)
            network
        } catch (e: Exception) {
            Log.w(TAG, "Failed to query active underlying network", e)
            // Failures are logged and reported to the caller as null.
            null
        }
    }

    fun register() {
        try {
            val manager = service.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Asks only for internet-capable non-VPN networks. onAvailable checks the capabilities
            // again anyway.
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build()

            // The callback captures these locals, so each register call starts with fresh handover
            // state.
            var lastNetwork: Network? = null
            var waitingForNetwork = false
            // Starts at 0, so the first switch always passes the lockout check.
            var lastSwitchTime = 0L
            // Example: a switch at t=10000 restarts the engine. One at t=12500 only updates the
            // underlying networks, and one at t=13001 restarts again.
            val UNDERLYING_SWITCH_LOCKOUT_MS = 3000L

            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // Caps is null if the network has already gone. Such networks, and any VPN,
                    // are skipped before any state changes.
                    val caps = manager.getNetworkCapabilities(network)
                    // Diagnostic log: virtual networks caught here
                    if (caps == null ||
                        !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ||
                        !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) ||
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    ) {
                        android.util.Log.d(TAG, "Ignoring non-underlying network onAvailable: $network caps=$caps")
                        return
                    }

                    // The cache and RustTun are updated even in multipath mode. Only the handover
                    // logic below is skipped.
                    activeUnderlyingNetwork = network
                    RustTun.setDefaultUnderlyingNetworkHandle(network.networkHandle)
                    val underlayIfName = manager.getLinkProperties(network)?.interfaceName.orEmpty()
                    RustTun.setUnderlayInterfaceName(underlayIfName)

                    if (isMultipathEnabled()) {
                        Log.d(TAG, "Multipath owns network availability: $network")
                        return
                    }

                    if (isRunning() && !isDisconnecting()) {
                        // Read before it is overwritten so a change of network can be detected.
                        val previousNetwork = lastNetwork
                        lastNetwork = network
                        // The new network is declared as the only underlay before any restart is
                        // launched.
                        service.setUnderlyingNetworks(arrayOf(network))
                        val now = System.currentTimeMillis()

                        // The first network after a loss restarts the engine. Inside the lockout
                        // the flag is still cleared, so that network never triggers a restart
                        // later.
                        if (waitingForNetwork) {
                            waitingForNetwork = false
                            if (now - lastSwitchTime > UNDERLYING_SWITCH_LOCKOUT_MS) {
                                lastSwitchTime = now
                                Log.w(TAG, "Network restored: $network after loss, restarting engine")
                                // The restart runs in the scope fetched at this moment, not on the
                                // callback thread.
                                scopeProvider().launch { restartForHandover() }
                            }
                        } else if (previousNetwork != null && previousNetwork != network &&
                            now - lastSwitchTime > UNDERLYING_SWITCH_LOCKOUT_MS
                        ) {
                            // Only a different network replacing a known one reaches this branch.
                            lastSwitchTime = now
                            Log.w(TAG, "Network switched: $previousNetwork -> $network, restarting engine")
                            scopeProvider().launch { restartForHandover() }
                        } else {
                            // Reached for the first network after register, for the same network
                            // announced again, or for a switch inside the lockout.
                            Log.i(TAG, "Network available: $network")
                        }
                    }
                }

                override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                    // Re-set underlying networks when the underlying network changes
                    if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
                        !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    ) {
                        activeUnderlyingNetwork = network
                        RustTun.setDefaultUnderlyingNetworkHandle(network.networkHandle)
                        val underlayIfName = manager.getLinkProperties(network)?.interfaceName.orEmpty()
                        RustTun.setUnderlayInterfaceName(underlayIfName)

                        if (isMultipathEnabled()) return

                        // Unlike onAvailable, this path never restarts the engine. Because it sets
                        // lastNetwork, a later onAvailable for the same network does not count as
                        // a switch.
                        if (isRunning() && !isDisconnecting() && network != lastNetwork) {
                            lastNetwork = network
                            service.setUnderlyingNetworks(arrayOf(network))
                        }
                    }
                }

                override fun onLost(network: Network) {
                    // In multipath mode a loss leaves the cache and RustTun unchanged.
                    if (isMultipathEnabled()) {
                        Log.d(TAG, "Multipath owns network loss: $network")
                        return
                    }

                    // Losing some other network leaves the current underlay in place.
                    if (activeUnderlyingNetwork == network) {
                        activeUnderlyingNetwork = null
                        RustTun.setDefaultUnderlyingNetworkHandle(0L)
                        RustTun.setUnderlayInterfaceName("")
                    }
                    // Only losing the network the VPN was using arms waitingForNetwork, so the
                    // next onAvailable restarts the engine.
                    if (isRunning() && network == lastNetwork) {
                        lastNetwork = null
                        waitingForNetwork = true
                        Log.w(TAG, "Network lost: $network, waiting for replacement...")
                        // Null clears the explicit underlay declared earlier.
                        service.setUnderlyingNetworks(null)
                        onWaitingForNetwork()
                    }
                }
            }

            // Recorded before the request. If the request throws, unregister still tries to remove
            // it and swallows any error.
            networkCallback = callback
            manager.requestNetwork(request, callback)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to register network callback", e)
        }
    }

    fun unregister() {
        try {
            networkCallback?.let {
                val manager = service.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                manager.unregisterNetworkCallback(it)
            }
        } catch (_: Exception) {
        }
        // Cleared even if removal threw, so a repeated unregister does nothing.
        networkCallback = null
    }

    private companion object {
        const val TAG = "NetworkMonitor"
    }
}
