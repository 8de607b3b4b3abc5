/*
 * Picks the first available network that Ndt7Client.hasUsableNonVpnNetwork accepts, stores it in
 * slot 0 of the caller's array and releases the latch. onUnavailable releases the latch without a
 * choice, so the waiter finds null.
 */
package club.telvilix.vpn.data

import android.net.ConnectivityManager
import android.net.Network
import java.util.concurrent.CountDownLatch

internal class NonVpnNetworkCallback(
    private val selectedNetwork: Array<Network?>,
    private val connectivityManager: ConnectivityManager,
    private val latch: CountDownLatch
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        if (selectedNetwork[0] != null) return
        if (Ndt7Client.hasUsableNonVpnNetwork(connectivityManager, network)) {
            selectedNetwork[0] = network
            latch.countDown()
        }
    }

    override fun onUnavailable() {
        latch.countDown()
    }

}
