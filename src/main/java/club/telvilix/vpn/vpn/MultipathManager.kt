/*
 * Tracks one Wi-Fi and one cellular network through ConnectivityManager callbacks and keeps them
 * in a map keyed "wifi" and "cellular". While enabled, it passes those networks to the VPN service
 * as underlying networks. The native side reads them from a JSON config and binds sockets to them
 * by network handle. It also turns per-interface byte counters into per-second rates. The active
 * map and the traffic samples are shared between callback threads and callers under one lock;
 * register must run first, and unregister drops callbacks and clears all state.
 */
package club.telvilix.vpn.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.TrafficStats
import android.os.ParcelFileDescriptor
import android.util.Log
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Keys both maps by transport id, so each transport holds at most one network at a time.
 */
internal class MultipathManager(
    private val service: EZclubVpnService,
) {
    /**
     * Guards active and lastTrafficSamples; the callbacks list is touched only by register and
     * unregister and is not guarded.
     */
    private val lock = Any()
    private val callbacks = mutableListOf<ConnectivityManager.NetworkCallback>()
    private val active = linkedMapOf<String, MultipathInterface>()
    /**
     * Holds the previous counter reading per transport id; a rate needs two readings of the same
     * id.
     */
    private val lastTrafficSamples = mutableMapOf<String, TrafficSample>()

    @Volatile
    var enabled: Boolean = false
        set(value) {
            // The old value is captured before the write so a switch from on to off is forced
            // through; otherwise applyUnderlyingNetworks would return early. Off to off pushes
            // nothing.
            val wasEnabled = field
            field = value
            // Every change of the flag pushes the current network set to the VPN service; switching
            // off pushes null, which hands the VPN back to the system default network.
            applyUnderlyingNetworks(force = wasEnabled)
        }

    fun register() {
        val cm = connectivityManager()
        registerTransport(cm, NetworkCapabilities.TRANSPORT_WIFI, "wifi", "Wi-Fi", "wifi")
        registerTransport(cm, NetworkCapabilities.TRANSPORT_CELLULAR, "cellular", "LTE", "cellular")
        refreshAll(cm)
    }

    fun unregister() {
        val cm = runCatching { connectivityManager() }.getOrNull()
        callbacks.forEach { callback ->
            runCatching { cm?.unregisterNetworkCallback(callback) }
        }
        callbacks.clear()
        synchronized(lock) {
            active.clear()
            lastTrafficSamples.clear()
        }
    }

    /**
     * Multipath counts as in effect only when both Wi-Fi and cellular are tracked; one network
     * alone is not enough.
     */
    fun isEffectiveActive(): Boolean = enabled && snapshot().size >= 2

    /**
     * Polls every 100 ms until the count reaches minimum or the deadline passes, and returns the
     * last count, which may still be below minimum. With the defaults this is at most about 15
     * polls; a negative timeout becomes zero, leaving a single check.
     */
    suspend fun awaitActiveInterfaces(minimum: Int = 2, timeoutMs: Long = 1500L): Int {
        val deadline = System.currentTimeMillis() + timeoutMs.coerceAtLeast(0L)
        var count = snapshot().size
        while (count < minimum && System.currentTimeMillis() < deadline) {
            delay(100)
            count = snapshot().size
        }
        return count
    }

    fun activeNetworksForVpn(): Array<Network>? {
        if (!enabled) return null
        val networks = snapshot()
            .map { it.network }
            .take(2)
        // Returns null instead of an empty array, because VpnService treats null as "use the
        // default network" while an empty array means no network at all.
        return networks.takeIf { it.isNotEmpty() }?.toTypedArray()
    }

    @Throws(JSONException::class)
    fun buildNativeConfigJson(enabledOverride: Boolean = enabled): JSONObject {
        val infaces = snapshot().take(2)
        val config = JSONObject()
        config.put("enabled", enabledOverride && infaces.size >= 2)
        config.put("max_interfaces", 2)
        config.put("scheduler_strategy", "throughput_weighted")
        config.put("reorder_window_packets", 512)
        config.put("stale_after_ms", 100)
        val array = JSONArray()
        infaces.forEach { iface ->
            array.put(JSONObject().apply {
                put("id", iface.id)
                put("label", iface.label)
                put("kind", iface.kind)
                put("network_handle", iface.networkHandle)
                put("active", true)
                put("estimated_rtt_ms", iface.estimatedRttMs)
                put("downstream_kbps", iface.downstreamKbps)
                put("upstream_kbps", iface.upstreamKbps)
                put("weight", if (iface.kind == "wifi") 50_000 else 8_000)
            })
        }
        config.put("interfaces", array)
        return config
    }

    /**
     * A negative fd or a zero handle fails at once. A tracked network is preferred; otherwise the
     * handle is rebuilt with Network.fromNetworkHandle, and if that throws, the call returns
     * false.
     */
    fun bindSocketFd(fd: Int, networkHandle: Long): Boolean {
        if (fd < 0 || networkHandle == 0L) return false
        val network = synchronized(lock) {
            active.values.firstOrNull { it.networkHandle == networkHandle }?.network
        } ?: runCatching { Network.fromNetworkHandle(networkHandle) }.getOrNull()
            ?: return false
        return try {
            // Binds through a duplicate of the caller's descriptor and closes only that duplicate,
            // so the caller keeps ownership of fd. The binding applies to the socket that both
            // descriptors share.
            val duplicate = ParcelFileDescriptor.fromFd(fd)
            try {
                network.bindSocket(duplicate.fileDescriptor)
            } finally {
                runCatching { duplicate.close() }
            }
            true
        } catch (exc: Exception) {
            // Failures that look like an already-connected or invalid descriptor are logged at
            // debug level, and all others as warnings. Every failure returns false.
            val message = exc.message.orEmpty()
            if (message.contains("Socket is connected") ||
                message.contains("EBADF") ||
                message.contains("Bad file descriptor")
            ) {
                Log.d("EZclubVPN", "Multipath bindSocket skip (already established) fd=$fd")
            } else {
                Log.w("EZclubVPN", "Multipath bindSocket failed fd=$fd network=$networkHandle: $message")
            }
            false
        }
    }

    fun sampleCounters(totalDownFallback: Long, totalUpFallback: Long): MultipathRuntimeCounters {
        val now = System.currentTimeMillis()
        val interfaces = snapshot()
        // Clearing the samples here means the next enabled run starts with no previous readings,
        // so its first rates are zero.
        if (!enabled || interfaces.isEmpty()) {
            synchronized(lock) { lastTrafficSamples.clear() }
            return MultipathRuntimeCounters()
        }

        var wifiDown = 0L
        var wifiUp = 0L
        var cellularDown = 0L
        var cellularUp = 0L
        val activeIds = interfaces.map { it.id }.toSet()
        synchronized(lock) {
            // Drops samples of transports that are no longer tracked, so a network that returns
            // later does not compute a rate from a stale reading.
            lastTrafficSamples.keys.retainAll(activeIds)
        }
        interfaces.forEach { iface ->
            val current = readTrafficSample(iface, now)
            val previous = synchronized(lock) {
                val prev = lastTrafficSamples[iface.id]
                lastTrafficSamples[iface.id] = current
                prev
            }
            // The first reading of an id has no previous value and gives rate 0. The elapsed time
            // is at least 1 ms, so two readings in the same millisecond never divide by zero.
            val elapsedMs = previous?.let { (current.sampledAtMs - it.sampledAtMs).coerceAtLeast(1L) } ?: 0L
            // Example: rx rising from 1,000,000 to 1,500,000 bytes over 2000 ms gives 500,000 ×
            // 1000 / 2000 = 250,000 B/s. A counter that drops, such as after a reset, gives 0.
            val downBps = if (previous != null && current.rxBytes >= previous.rxBytes) {
                ((current.rxBytes - previous.rxBytes) * 1000L) / elapsedMs
            } else {
                0L
            }
            val upBps = if (previous != null && current.txBytes >= previous.txBytes) {
                ((current.txBytes - previous.txBytes) * 1000L) / elapsedMs
            } else {
                0L
            }
            when (iface.id) {
                "wifi" -> {
                    wifiDown = downBps
                    wifiUp = upBps
                }
                "cellular" -> {
                    cellularDown = downBps
                    cellularUp = upBps
                }
            }
        }
        // When both per-interface rates sum to zero, the caller's fallback totals are reported
        // instead.
        val totalDown = wifiDown + cellularDown
        val totalUp = wifiUp + cellularUp
        return MultipathRuntimeCounters(
            enabled = enabled,
            active = interfaces.size >= 2,
            wifiDownBytesPerSecond = wifiDown,
            wifiUpBytesPerSecond = wifiUp,
            cellularDownBytesPerSecond = cellularDown,
            cellularUpBytesPerSecond = cellularUp,
            totalDownBytesPerSecond = if (totalDown > 0L) totalDown else totalDownFallback,
            totalUpBytesPerSecond = if (totalUp > 0L) totalUp else totalUpFallback,
        )
    }

    private fun registerTransport(
        cm: ConnectivityManager,
        transport: Int,
        id: String,
        label: String,
        kind: String,
    ) {
        // Only non-VPN networks with internet on the given transport match, so the VPN's own
        // network is never picked up.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .addTransportType(transport)
            .build()
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                updateInterface(cm, network, id, label, kind)
            }

            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                updateInterface(cm, network, id, label, kind, networkCapabilities, null)
            }

            override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
                updateInterface(cm, network, id, label, kind, null, linkProperties)
            }

            // Removes the entry only if it still holds the lost network. A newer network of the
            // same transport may already have replaced it through updateInterface.
            override fun onLost(network: Network) {
                synchronized(lock) {
                    val current = active[id]
                    if (current?.network == network) {
                        active.remove(id)
                        lastTrafficSamples.remove(id)
                    }
                }
                applyUnderlyingNetworks()
            }
        }
        // requestNetwork asks the system to bring up and keep a cellular network even while Wi-Fi
        // is the default; Wi-Fi is only listened for.
        if (transport == NetworkCapabilities.TRANSPORT_CELLULAR) {
            cm.requestNetwork(request, callback)
        } else {
            cm.registerNetworkCallback(request, callback)
        }
        callbacks += callback
    }

    private fun refreshAll(cm: ConnectivityManager) {
        // Seeds the map from the networks known right now. Wi-Fi is checked first, so a network
        // reporting both transports is tracked as wifi.
        cm.allNetworks.forEach { network ->
            val capabilities = cm.getNetworkCapabilities(network) ?: return@forEach
            when {
                capabilities.isUsableTransport(NetworkCapabilities.TRANSPORT_WIFI) ->
                    updateInterface(cm, network, "wifi", "Wi-Fi", "wifi", capabilities)
                capabilities.isUsableTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ->
                    updateInterface(cm, network, "cellular", "LTE", "cellular", capabilities)
            }
        }
    }

    private fun updateInterface(
        cm: ConnectivityManager,
        network: Network,
        id: String,
        label: String,
        kind: String,
        caps: NetworkCapabilities? = null,
        linkProperties: LinkProperties? = null,
    ) {
        // Caps and link properties from the callback are used when given; otherwise they are
        // queried. A network whose capabilities cannot be read is skipped.
        val capabilities = caps ?: cm.getNetworkCapabilities(network) ?: return
        if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ||
            !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        ) {
            return
        }
        val iface = linkProperties?.interfaceName ?: cm.getLinkProperties(network)?.interfaceName
        // Unknown bandwidth, reported as a negative value, is clamped to 0.
        val downstreamKbps = capabilities.linkDownstreamBandwidthKbps.coerceAtLeast(0)
        val upstreamKbps = capabilities.linkUpstreamBandwidthKbps.coerceAtLeast(0)
        // The RTT is a fixed estimate per transport, not a measurement.
        val rtt = when (id) {
            "wifi" -> 35
            "cellular" -> 70
            else -> 100
        }
        synchronized(lock) {
            // Overwrites any entry for this id, so the most recently updated network of a
            // transport wins.
            active[id] = MultipathInterface(
                id = id,
                label = label,
                kind = kind,
                network = network,
                networkHandle = network.networkHandle,
                interfaceName = iface,
                estimatedRttMs = rtt,
                downstreamKbps = downstreamKbps,
                upstreamKbps = upstreamKbps,
            )
        }
        applyUnderlyingNetworks()
    }

    private fun applyUnderlyingNetworks(force: Boolean = false) {
        // Runs when enabled, or when forced by the setter on switch-off. A failure from the
        // service is logged and not rethrown.
        if (!enabled && !force) return
        val networks = activeNetworksForVpn()
        runCatching {
            service.setUnderlyingNetworks(networks)
        }.onFailure { exc ->
            Log.w("EZclubVPN", "Multipath setUnderlyingNetworks failed: ${exc.message}")
        }
    }

    private fun readTrafficSample(iface: MultipathInterface, now: Long): TrafficSample {
        val name = iface.interfaceName
        // Without an interface name, the counters read as zero, which keeps that transport's rates
        // at 0.
        if (name.isNullOrBlank()) return TrafficSample(0L, 0L, now)
        return TrafficSample(
            rxBytes = TrafficStats.getRxBytes(name).takeUnlessUnsupported(),
            txBytes = TrafficStats.getTxBytes(name).takeUnlessUnsupported(),
            sampledAtMs = now,
        )
    }

    /**
     * Fixed order, Wi-Fi first, so arrays and JSON always list Wi-Fi before cellular, with at most
     * two entries.
     */
    private fun snapshot(): List<MultipathInterface> = synchronized(lock) {
        listOfNotNull(active["wifi"], active["cellular"])
    }

    private fun connectivityManager(): ConnectivityManager =
        service.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
}

/**
 * Mirrors the filter in updateInterface, plus the transport check.
 */
private fun NetworkCapabilities.isUsableTransport(transport: Int): Boolean =
    hasTransport(transport) &&
        hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
        hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
        !hasTransport(NetworkCapabilities.TRANSPORT_VPN)

private fun Long.takeUnlessUnsupported(): Long =
    if (this == TrafficStats.UNSUPPORTED.toLong()) 0L else coerceAtLeast(0L)
