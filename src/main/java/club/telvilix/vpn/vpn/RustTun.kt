package club.telvilix.vpn.vpn

import android.net.VpnService
import android.util.Log

/**
 * JNI wrapper for the Rust VPN core library (libezclub_tun.so).
 */
object RustTun {

    private const val TAG = "RustTun"
    private var loaded = false

    /** Engine has started but may not yet be connected — use [isEngineAlive] for cheap checks. */
    @Volatile
    var isActive = false
        private set

    /**
     * True when the native lib is loaded, the engine was started and the native side reports it running.
     * Does NOT check tunnel connectivity — use [isEngineConnected] for that.
     */
    fun isEngineAlive(): Boolean =
        loaded && isActive && try { isRunning() } catch (_: Exception) { false }

    /**
     * Asks the native engine whether the tunnel is actually connected.
     */
    fun isEngineConnected(): Boolean =
        loaded && isActive && try { isEngineConnectedNative() } catch (_: Exception) { false }

    private external fun isEngineConnectedNative(): Boolean

    /**
     * Reference to the VpnService used for socket protection.
     */
    var vpnService: VpnService? = null

    @JvmStatic
    fun protectSocket(fd: Int): Boolean {
        // If this returns false, the native caller learns that the fd was not protected.
        val svc = vpnService
        if (svc == null) {
            Log.e(TAG, "protectSocket: no VpnService reference")
            return false
        }
        // Prefer EZclubVpnService's protectSocketFd() helper over a plain protect().
        val ok = if (svc is EZclubVpnService) {
            svc.protectSocketFd(fd)
        } else {
            svc.protect(fd)
        }
        if (!ok) {
            Log.w(TAG, "protectSocket fd=$fd: protect() returned false")
        }
        return ok
    }

    /**
     * Binds a socket fd to the given underlying network via EZclubVpnService.
     * Called from native code.
     */
    @JvmStatic
    fun bindSocketToNetwork(fd: Int, networkHandle: Long): Boolean {
        // This needs EZclubVpnService; a plain VpnService reference gets false here, unlike
        // protectSocket.
        val svc = vpnService as? EZclubVpnService
        if (svc == null) {
            Log.e(TAG, "bindSocketToNetwork: no EZclubVpnService reference")
            return false
        }
        val ok = svc.bindSocketFdToNetwork(fd, networkHandle)
        if (!ok) {
            Log.w(TAG, "bindSocketToNetwork fd=$fd network=$networkHandle failed")
        }
        return ok
    }

    /**
     * Return the current active underlying Network handle, or 0 if no
     * EZclubVpnService is bound.
     */
    @JvmStatic
    fun currentActiveNetworkHandle(): Long {
        // 0 means no usable service is bound.
        val svc = vpnService as? EZclubVpnService ?: return 0L
        return svc.currentActiveUnderlyingNetworkHandle()
    }

    /**
     * Pass a new default underlying Network handle to the native engine.
     *
     * No-op if the native lib hasn't been loaded yet.
     */
    @JvmStatic
    fun setDefaultUnderlyingNetworkHandle(handle: Long) {
        // Setters like this one catch Throwable, so a missing native symbol (UnsatisfiedLinkError)
        // is logged instead of thrown.
        if (!loaded) return
        try {
            setDefaultUnderlyingNetwork(handle)
        } catch (t: Throwable) {
            Log.w(TAG, "setDefaultUnderlyingNetwork($handle) failed: ${t.message}")
        }
    }

    /** Push the multipath weight JSON to the native engine. No-op pre-lib-load. */
    @JvmStatic
    fun pushMultipathWeights(json: String) {
        if (!loaded) return
        try {
            setMultipathWeights(json)
        } catch (t: Throwable) {
            Log.w(TAG, "setMultipathWeights failed: ${t.message}")
        }
    }

    /** Tell the native engine the local camo port. No-op pre-lib-load. */
    fun setCamo(port: Int) {
        if (!loaded) return
        try {
            setCamoPort(port)
        } catch (t: Throwable) {
            Log.w(TAG, "setCamoPort failed: ${t.message}")
        }
    }

    /** Set the native camo mode. No-op pre-lib-load. */
    fun setCamoMode(mode: Int) {
        if (!loaded) return
        try {
            setCamoModeNative(mode)
        } catch (t: Throwable) {
            Log.w(TAG, "setCamoMode failed: ${t.message}")
        }
    }

    /** Load the native library once and initialise it. */
    fun load() {
        // loaded is set only after both loadLibrary and init() succeed, so a failed attempt leaves
        // it false and the next call retries from scratch. Only UnsatisfiedLinkError is caught;
        // anything else thrown by init() reaches the caller.
        if (!loaded) {
            try {
                System.loadLibrary("ezclub_tun")
                init()
                loaded = true
                Log.i(TAG, "Rust VPN core loaded")
            } catch (e: UnsatisfiedLinkError) {
                Log.e(TAG, "Failed to load libezclub_tun.so: ${e.message}")
            }
        }
    }

    /**
     * Start the tun2socks bridge.
     * @param tunFd TUN fd passed directly to the native engine
     * @param configJson JSON config for the VPN server
     * @param mtu MTU for the TUN interface
     * @param dnsAddr DNS server for UDP resolution (default: Cloudflare)
     * @return null on success, otherwise an error message
     */
    fun startEngine(
        tunFd: Int,
        configJson: String,
        mtu: Int,
        dnsAddr: String = "1.1.1.1",
    ): String? {
        if (!loaded) { load() }
        // Checked again because load() swallows link failures and may still leave loaded false.
        if (!loaded) {
            return "Native library not loaded"
        }
        val error = start(tunFd, configJson, dnsAddr, mtu)
        // This is set from every start result, so a failed restart clears a flag that an earlier
        // success had set.
        isActive = (error == null)
        Log.i(TAG, "Engine start active=$isActive error=${error ?: "<none>"}")
        return error
    }

    /**
     * Start the Slipstream bridge via tun2socks, forwarding to a local
     * SOCKS5 proxy.
     * @param tunFd TUN fd passed directly to the native engine
     * @param proxyPort SOCKS5 port (127.0.0.1:proxyPort) where Slipstream listens
     * @param mtu MTU for the TUN interface
     * @param dnsAddr DNS server for UDP resolution
     */
    fun startSlipstream(
        tunFd: Int,
        proxyPort: Int,
        mtu: Int,
        dnsAddr: String = "1.1.1.1",
    ): String? {
        if (!loaded) { load() }
        if (!loaded) return "Native library not loaded"
        val error = startSlipstreamTun2socks(tunFd, proxyPort, dnsAddr, mtu)
        isActive = (error == null)
        Log.i(TAG, "Slipstream start active=$isActive port=$proxyPort error=${error ?: "<none>"}")
        return error
    }

    /**
     * Stop the tun2socks bridge.
     *
     * Safe when the native library never loaded — flips `isActive` to `false`
     * so higher layers don't keep believing the engine is running.
     */
    fun stopEngine() {
        if (!loaded) {
            isActive = false
            Log.i(TAG, "stopEngine: native lib not loaded — nothing to stop")
            return
        }
        try {
            stop()
        } catch (t: Throwable) {
            Log.w(TAG, "stopEngine: native stop() failed: ${t.message}")
        }
        // This is cleared even when native stop() throws, so callers stop treating the engine as
        // running either way.
        isActive = false
        Log.i(TAG, "Engine stopped")
    }

    /**
     * Measure tunnel delay through the local SOCKS proxy.
     *
     * Sends a HEAD request three times and times the first byte of each
     * response; returns the median, or -1 if the engine isn't alive or
     * every attempt failed.
     */
    fun measureDelay(): Long {
        if (!isEngineAlive()) return -1

        // This port and host are the same hardcoded values that trySocksExitIp uses.
        val socksPort = 10809
        val timeout = 5000
        val socksHost = "127.0.0.1"
        val targetHost = "1.1.1.1"
        val targetPort = 80

        val delays = mutableListOf<Long>()
        for (i in 0 until 3) {
            try {
                val proxy = java.net.Proxy(
                    java.net.Proxy.Type.SOCKS,
                    java.net.InetSocketAddress(socksHost, socksPort)
                )
                java.net.Socket(proxy).use { socket ->
                    socket.connect(java.net.InetSocketAddress(targetHost, targetPort), timeout)
                    socket.soTimeout = timeout

                    // Timing starts after the SOCKS and TCP connect, so it covers only request
                    // write to first response byte. An immediate EOF (-1) still counts as a sample.
                    val start = System.currentTimeMillis()
                    socket.outputStream.write(
                        "HEAD / HTTP/1.1\r\nHost: $targetHost\r\nConnection: close\r\n\r\n".toByteArray()
                    )
                    socket.outputStream.flush()
                    socket.inputStream.read()
                    val elapsed = System.currentTimeMillis() - start
                    delays.add(elapsed)
                }
            } catch (_: Exception) {
                // Skip failed attempt
            }
        }

        // This returns the middle of the sorted successes. For example, [30, 50, 200] gives 50,
        // and two samples [30, 50] give the upper one, 50.
        if (delays.isEmpty()) return -1
        val sorted = delays.sorted()
        return sorted[sorted.size / 2]
    }

    /** Download direction only */
    fun queryDown(): Long = if (loaded) queryDownlink() else 0

    /** Upload direction only */
    fun queryUp(): Long = if (loaded) queryUplink() else 0

    /** Total downloaded bytes through the tunnel, or -1 if unavailable. */
    fun queryTotalDown(): Long = if (loaded) try { queryTotalDownlink() } catch (_: Exception) { -1L } else -1L

    /**
     * Fetch the TUN exit IP by probing api.ipify.org via SOCKS proxy.
     * Retries up to 3 times with 1s backoff; failures are logged, not silently dropped.
     */
    fun fetchExitIp(): String? {
        // This blocks the calling thread, with 1 s sleeps between attempts on top of each
        // attempt's 5 s connect and 10 s read timeouts, so it must not run on the main thread.
        for (attempt in 1..3) {
            val ip = trySocksExitIp(attempt)
            if (ip != null) return ip
            if (attempt < 3) {
                try { Thread.sleep(1_000) } catch (_: InterruptedException) {}
            }
        }
        Log.e(TAG, "fetchExitIp: all 3 attempts failed — returning null")
        return null
    }

    private fun trySocksExitIp(attempt: Int): String? {
        val ipRegex = Regex("([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3})")
        var socket: java.net.Socket? = null
        return try {
            val proxy = java.net.Proxy(
                java.net.Proxy.Type.SOCKS,
                java.net.InetSocketAddress("127.0.0.1", 10809),
            )
            socket = java.net.Socket(proxy)
            // The connection goes to a literal address, so the Host header below selects
            // api.ipify.org. HTTP/1.0 with Connection: close makes the server end the stream,
            // which ends the read loop.
            socket.connect(java.net.InetSocketAddress("104.26.4.84", 80), 5_000)
            socket.soTimeout = 10_000

            val req = "GET / HTTP/1.0\r\nHost: api.ipify.org\r\n" +
                      "Connection: close\r\nUser-Agent: curl/8.0\r\n\r\n"
            socket.outputStream.write(req.toByteArray())
            socket.outputStream.flush()

            // The read stops at 500 bytes, at EOF, or at a read timeout, which is treated like
            // EOF. Whatever has arrived by then is parsed.
            val buf = ByteArray(500); var total = 0
            val ins = socket.inputStream
            while (total < buf.size) {
                val n = try { ins.read(buf, total, buf.size - total) }
                        catch (_: java.net.SocketTimeoutException) { -1 }
                if (n <= 0) break; total += n
            }
            Log.i(TAG, "fetchExitIp attempt $attempt: received $total bytes via SOCKS")

            // Search for the IP after the HTTP headers when they are present
            val result = if (total > 0) {
                val body = String(buf, 0, total)
                // The search starts past the blank line, which is 4 bytes long, so addresses in
                // headers are skipped. If no header terminator is found, the whole buffer is
                // searched.
                val bodyStart = body.indexOf("\r\n\r\n").let { if (it >= 0) it + 4 else 0 }
                ipRegex.find(body, bodyStart)?.groupValues?.get(1)
            } else null
            if (result == null) Log.w(TAG, "fetchExitIp attempt $attempt: no IP in response body")
            result
        } catch (e: Exception) {
            Log.w(TAG, "fetchExitIp attempt $attempt SOCKS error: ${e.javaClass.simpleName}: ${e.message}")
            null
        } finally {
            try { socket?.close() } catch (_: Exception) {}
        }
    }

    /**
     * Measure VPN tunnel speed in the native engine.
     *
     * @param configJson VPN config JSON
     * @param sizeKb Download size in KB (default 2048 = 2 MB)
     * @return Value reported by the native engine, -1 on error or if the lib is not loaded
     */
    fun measureVpnSpeed(configJson: String, sizeKb: Int = 2048): Long {
        if (!loaded) return -1
        // Direction 0 is always passed.
        return try { measureSpeed(configJson, 0, sizeKb) } catch (_: Exception) { -1L }
    }

    /**
     * Run a diagnostic test that returns raw protocol error info.
     * Useful for debugging connection failures.
     */
    fun diagnostic(): String {
        if (!loaded) return "Native library not loaded"
        return try { runDiagnostic() } catch (e: Exception) { "Diagnostic error: ${e.message}" }
    }

    /**
     * Push the current power state to the native engine.
     * No-op if the lib is not loaded.
     */
    @JvmStatic
    fun setPowerState(state: Int) {
        if (!loaded) return
        try {
            setPowerStateNative(state)
        } catch (t: Throwable) {
            Log.w(TAG, "setPowerState($state) failed: ${t.message}")
        }
    }

    /** Push the current underlying interface name to the native engine. */
    @JvmStatic
    fun setUnderlayInterfaceName(iface: String) {
        if (!loaded) return
        try {
            setUnderlayIfaceName(iface)
        } catch (t: Throwable) {
            Log.w(TAG, "setUnderlayInterfaceName($iface) failed: ${t.message}")
        }
    }

    private external fun runDiagnostic(): String
    private external fun init()
    private external fun start(tunFd: Int, configJson: String, dnsAddr: String, mtu: Int): String?
    private external fun stop()
    private external fun isRunning(): Boolean
    private external fun queryDownlink(): Long
    private external fun queryUplink(): Long
    private external fun queryTotalDownlink(): Long
    private external fun measureSpeed(configJson: String, direction: Int, sizeKb: Int): Long
    private external fun startSlipstreamTun2socks(tunFd: Int, proxyPort: Int, dnsAddr: String, mtu: Int): String?

    private external fun setDefaultUnderlyingNetwork(handle: Long)

    private external fun setMultipathWeights(json: String)

    private external fun setCamoPort(port: Int)

    private external fun setCamoModeNative(mode: Int)

    private external fun setPowerStateNative(state: Int)
    private external fun setUnderlayIfaceName(iface: String)
}
