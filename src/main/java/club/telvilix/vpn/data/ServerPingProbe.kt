package club.telvilix.vpn.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import club.telvilix.vpn.EZclubApp
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Server-scoped latency probe — TCP connect time to the VPN server itself.
 *
 * Method
 * ------
 *   - 3 sequential TCP `connect()` calls to `server:port` through a
 *     non-VPN network. Report the minimum finite latency.
 *   - 1500ms `connectTimeout` per attempt.
 *   - A failed attempt is skipped; if every attempt fails the result
 *     is `-1` (offline).
 *   - Caller decides how to render `-1` vs. positive ms.
 *
 * Network selection
 * -----------------
 * We iterate all networks and pick the first one that has
 * `NetworkCapabilities.NET_CAPABILITY_INTERNET` and is not a
 * `NetworkCapabilities.TRANSPORT_VPN` transport, falling back to the
 * default `Socket()` constructor only when no such network exists.
 *
 * Caching
 * -------
 * 30s TTL, keyed by "host:port".
 */
object ServerPingProbe {

    private const val TAG = "EZclubVPN"
    private const val CONNECT_TIMEOUT_MS = 1_500
    private const val ATTEMPTS = 3
    private const val CACHE_TTL_MS = 30_000L

    private data class CacheEntry(val measuredAtMs: Long, val latencyMs: Long)

    private val cache = mutableMapOf<String, CacheEntry>()

    /**
     * Probe the server's TCP endpoint. Returns the min finite latency
     * across [ATTEMPTS] sequential connect attempts, or `-1` if every
     * attempt failed (the caller treats `-1` as offline).
     *
     * Runs on [Dispatchers.IO].
     */
    suspend fun measureServerLatency(
        host: String,
        port: Int = 443,
        forceRefresh: Boolean = false,
    ): Long = withContext(Dispatchers.IO) {
        /**
         * A blank host returns -1 at once, without reading or writing the cache.
         */
        if (host.isBlank()) return@withContext -1L
        val key = "$host:$port"
        val now = System.currentTimeMillis()
        /**
         * The lock covers only the lookup, not the probe. Two callers can probe the same key at
         * once, and the later write wins.
         */
        synchronized(cache) {
            val e = cache[key]
            // The age check is inclusive: measured at 10_000 and read at 40_000 gives 30_000 <=
            // 30_000, which is a hit. A cached -1 (offline) is returned the same way until it
            // expires or forceRefresh is set.
            if (!forceRefresh && e != null && (now - e.measuredAtMs) <= CACHE_TTL_MS) {
                return@withContext e.latencyMs
            }
        }
        // Network lookup, socket creation and connect are each guarded so
        // no failure escapes to the caller. The socket is closed in
        // `finally` via a runCatching-wrapped close.
        val directNet: Network? = runCatching { findDirectNetwork() }
            .onFailure {
                Log.w(TAG, "findDirectNetwork failed: ${it.javaClass.simpleName}: ${it.message}")
            }
            .getOrNull()
        var best = Long.MAX_VALUE
        /**
         * A failed socket creation still uses up one of the ATTEMPTS. Attempts run one after
         * another, so the worst case is about 3 x 1500 ms.
         */
        repeat(ATTEMPTS) { idx ->
            val socket = runCatching { createSocket(directNet) }
                .onFailure {
                    Log.w(
                        TAG,
                        "createSocket failed host=$host attempt=${idx + 1}: " +
                            "${it.javaClass.simpleName}: ${it.message}",
                    )
                }
                .getOrNull()
                ?: return@repeat
            try {
                socket.tcpNoDelay = true
                socket.soTimeout = CONNECT_TIMEOUT_MS
                val t0 = System.nanoTime()
                socket.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
                // nanoTime is monotonic, so wall-clock changes cannot skew the result. Integer
                // division truncates: 2_400_000 ns gives 2 ms, and a sub-millisecond connect gives
                // 0.
                val dt = (System.nanoTime() - t0) / 1_000_000
                if (dt < best) best = dt
            } catch (t: Throwable) {
                // Exception class + message only.
                Log.w(
                    TAG,
                    "Server ping failed host=$host attempt=${idx + 1}: " +
                        "${t.javaClass.simpleName}: ${t.message}",
                )
            } finally {
                runCatching { socket.close() }
            }
        }
        /**
         * Long.MAX_VALUE survives only if no attempt connected.
         */
        val result = if (best == Long.MAX_VALUE) -1L else best
        /**
         * The entry is stamped when the probe finishes, not with `now`, so the TTL counts from
         * completion.
         */
        synchronized(cache) { cache[key] = CacheEntry(System.currentTimeMillis(), result) }
        result
    }

    /**
     * Cache-only accessor with a default fallback. Returns the cached
     * latency if it is fresh and not offline, otherwise [fallbackMs].
     */
    fun cachedLatencyOrFallback(host: String, fallbackMs: Int, port: Int = 443): Long {
        if (host.isBlank()) return fallbackMs.toLong()
        val key = "$host:$port"
        val now = System.currentTimeMillis()
        synchronized(cache) {
            // Stale and offline entries both fall through to fallbackMs. Entries are never evicted
            // here.
            cache[key]?.let { entry ->
                if ((now - entry.measuredAtMs) <= CACHE_TTL_MS && entry.latencyMs >= 0) {
                    return entry.latencyMs
                }
            }
        }
        return fallbackMs.toLong()
    }

    private fun createSocket(direct: Network?): Socket {
        // If the network's SocketFactory throws, fall through to the
        // default constructor instead of escaping upward.
        return runCatching {
            // A null network gives a plain Socket, which follows the process's default routing.
            direct?.socketFactory?.createSocket() ?: Socket()
        }.getOrElse { t ->
            Log.w(TAG, "Falling back to default socket: ${t.javaClass.simpleName}: ${t.message}")
            Socket()
        }
    }

    /**
     * Find a `Network` that is NOT the VPN and has internet — so the
     * TCP connect reports the direct RTT to the server, not the
     * tunnel-routed RTT. Returns null if no such network is available;
     * the caller then falls back to a default socket.
     */
    private fun findDirectNetwork(): Network? {
        val ctx = EZclubApp.instance ?: return null
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
        // `cm.allNetworks` itself can throw; treat that as no direct network.
        val nets = runCatching { cm.allNetworks }
            .getOrElse { return null }
        for (n in nets) {
            // A network that disappears between listing and query yields null capabilities and is
            // skipped.
            val caps = runCatching { cm.getNetworkCapabilities(n) }.getOrNull() ?: continue
            if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            ) {
                // The first match in allNetworks order wins, which need not be the active default
                // network.
                return n
            }
        }
        return null
    }
}
