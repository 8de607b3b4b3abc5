/*
 * Finds NDT7 measurement servers through the M-Lab locate API and runs ping, download and upload
 * tests against them, returning plain result objects. locate drives locateWithRetry and
 * locateOnce, whose results go into an in-memory CachedLocate that is mirrored to a JSON file in
 * the cache directory; runDownload and runUpload then take a WebSocket URL from a LocateResult.
 * Every network method builds its own OkHttpClient through buildClient, which either routes
 * through a given proxy or binds to a non-VPN network via a NetworkLease, and tears it down with
 * cleanupClient before returning. cachedGeo, cachedLocate and rateLimitedUntilMs are process-wide
 * @Volatile state, and calling fetchAndCacheGeo first lets locate requests carry the caller's
 * coordinates. All calls block, some for tens of seconds.
 */
package club.telvilix.vpn.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.util.Base64
import android.util.Log

import club.telvilix.vpn.EZclubApp

import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URI
import java.util.ArrayDeque
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import kotlin.math.abs

import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString
import okio.ByteString.Companion.toByteString

import org.json.JSONArray
import org.json.JSONObject

object Ndt7Client {

    private const val TAG = ""

    // Direct M-Lab locate endpoint
    private const val DIRECT_LOCATE_URL = "https://locate.measurementlab.net/v2/nearest/ndt/ndt7"
    /**
     * Secondary locate endpoint. Within an attempt it is queried only after the direct endpoint
     * answers HTTP 429, over the same proxy and network path.
     */
    private const val CF_LOCATE_URL = "https://locate-broker.example/__mlab_locate"
    private const val LOCATE_ATTEMPTS = 1
    /**
     * Pause after a rate-limited attempt that is not the last. Such attempts skip the linear
     * LOCATE_RETRY_BACKOFF_MS wait, which otherwise grows from 1.5 s to 3 s across the three
     * attempts.
     */
    private const val LOCATE_RATE_LIMIT_RETRY_DELAY_MS = 15_000L
    /**
     * With three attempts and no bypass, attempt indices 0, 1 and 2 run tunnel, direct and tunnel.
     */
    private const val LOCATE_MAX_ATTEMPTS = 3
    private const val LOCATE_RETRY_BACKOFF_MS = 1_500L
    /**
     * 12 h is 43,200,000 ms. A locate entry saved longer ago than this is stale, whatever its
     * token expiry says.
     */
    private const val LOCATE_CACHE_TTL_MS = 12L * 60L * 60L * 1000L
    /**
     * A token counts as expired 30 s before its exp claim, so an endpoint handed to a test still
     * has at least that long left. For an expiry at 100,000 ms, expiry is declared from 70,000 ms.
     */
    private const val LOCATE_CACHE_MIN_VALIDITY_MS = 30L * 1000L
    /**
     * Download waits up to 25 s for the server to close. It then sends its own close, waits 1.5 s
     * more and finally cancels.
     */
    private const val DOWNLOAD_CLOSE_GRACE_MS = 1_500L
    private const val DOWNLOAD_WAIT_TIMEOUT_MS = 25_000L
    /**
     * Upload cancels after 25 s without a close, then gives the sending thread up to 2 s to exit
     * before the client is torn down.
     */
    private const val UPLOAD_CLOSE_GRACE_MS = 2_000L
    private const val UPLOAD_WAIT_TIMEOUT_MS = 25_000L
    /**
     * Width of the sliding window in appendWindowedRate, in microseconds (1 s).
     */
    private const val PROGRESS_WINDOW_US = 1_000_000L
    /**
     * Samples taken less than 2 s into a test are left out of trimmedMean. A server report counts
     * as a complete sample only once its elapsed time reaches 2 s.
     */
    private const val DOWNLOAD_SAMPLE_WARMUP_US = 2_000_000L
    private const val UPLOAD_SAMPLE_WARMUP_US = 2_000_000L
    private const val COMPLETE_SERVER_SAMPLE_MIN_US = 2_000_000L
    /**
     * trimmedMean drops this fraction from each end of the sorted speeds, so 20 samples lose the
     * two lowest and the two highest.
     */
    private const val TRIMMED_MEAN_FRACTION = 0.10
    /**
     * How long acquireNonVpnNetwork waits for the system to offer a network when none of the
     * existing ones qualifies.
     */
    private const val NON_VPN_NETWORK_TIMEOUT_MS = 3_500L
    private const val IPINFO_URL = "https://ipinfo.io/json"

    // Cached caller geo, used to steer locate requests
    private data class CachedGeo(val lat: Double, val lon: Double, val city: String, val country: String, val savedAt: Long)
    /**
     * Only fetchAndCacheGeo fills this, and it lives in memory only, so it starts empty in every
     * new process. locateOnce and invalidateStaleLocate read it.
     */
    @Volatile private var cachedGeo: CachedGeo? = null
    /**
     * expiresAtMs is the earliest token expiry found in the result's URLs. It is null when none
     * carries a readable one, and then only the 12 h staleness check retires the entry.
     */
    private data class CachedLocate(val result: LocateResult, val savedAtMs: Long, val expiresAtMs: Long?)
    /**
     * In-memory copy of the locate cache. readCachedLocateEntry refills it from disk,
     * writeCachedLocate replaces it, and the invalidation paths null it.
     */
    @Volatile private var cachedLocate: CachedLocate? = null
    /**
     * Wall-clock ms until which locate skips HTTP for calls without a proxy. It is set to now plus
     * 300,000 ms (5 min) on HTTP 429 and reset to 0 by any locate attempt that returns a matching
     * result.
     */
    @Volatile private var rateLimitedUntilMs: Long = 0L
    private const val GEO_CACHE_TTL_MS = 24L * 60L * 60L * 1000L  // 24 hours

    // Fetch caller's geo via ipinfo.io and cache it.
    fun fetchAndCacheGeo() {
        val cached = cachedGeo
        // A geo entry younger than 24 h ends the call before any request is made.
        if (cached != null && System.currentTimeMillis() - cached.savedAt < GEO_CACHE_TTL_MS) return
        try {
            // A dedicated client with 5 s connect and read timeouts, built without a proxy or a
            // network lease.
            val client = OkHttpClient.Builder().connectTimeout(5L, TimeUnit.SECONDS).readTimeout(5L, TimeUnit.SECONDS).build()
            val req = Request.Builder().url(IPINFO_URL).header("User-Agent", "").build()
            // use closes the response on every path, including the early returns inside the block,
            // and those returns leave any older geo entry untouched.
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return
                val body = resp.body?.string() ?: return
                // JSONObject throws on a malformed body. That lands in the catch below, and
                // nothing is cached.
                val json = JSONObject(body)
                // The location field must split on a comma into exactly two numbers: "10.5,20.25"
                // gives lat 10.5 and lon 20.25. A missing field, a single number or a non-number
                // returns without caching.
                val loc = json.optString("", "").split(",")
                if (loc.size != 2) return
                val lat = loc[0].toDoubleOrNull() ?: return
                val lon = loc[1].toDoubleOrNull() ?: return
                val city = json.optString("city", "")
                val country = json.optString("country", "")
                // City and country default to empty strings when absent. savedAt starts the 24 h
                // TTL.
                cachedGeo = CachedGeo(lat, lon, city, country, System.currentTimeMillis())
                Log.i(TAG, "Geo cached: $city, $country ($lat, $lon)")
            }
        } catch (e: Exception) {
            // Network, HTTP and JSON errors are all logged and swallowed, so callers cannot tell a
            // failed lookup from a cache hit.
            Log.w(TAG, "ipinfo fetch failed: ${e.message}")
        }
    }

    /**
     * measureQuality reports -1 for ping and jitter when they could not be measured. Loss is -1.0
     * when no attempt was made at all.
     */
    data class QualityResult(
        val pingMs: Long,
        val jitterMs: Long,
        val lossPercent: Double
    )

    /**
     * The top-level URLs and server mirror the first entry in candidates, as locateOnce builds
     * them.
     */
    data class LocateResult(
        val downloadUrl: String,
        val uploadUrl: String,
        val server: String,
        val city: String? = null,
        val country: String? = null,
        val candidates: List<LocateEndpoint> = emptyList(),
    ) {
        /**
         * Falls back to a one-element list built from the top-level fields. Callers iterating
         * candidates therefore still get the primary endpoint from a result whose candidate list
         * is empty.
         */
        fun allCandidates(): List<LocateEndpoint> =
            if (candidates.isNotEmpty()) candidates else listOf(LocateEndpoint(downloadUrl, uploadUrl, server))
    }

    /**
     * One server's download and upload URLs, together with its display label.
     */
    data class LocateEndpoint(
        val downloadUrl: String,
        val uploadUrl: String,
        val server: String,
    )

    /**
     * observedBytes is the count of binary payload bytes received locally, not the server's
     * acknowledged total.
     */
    data class SpeedResult(
        val speedMbps: Double,
        val pingMs: Long,
        val jitterMs: Long,
        val lossPercent: Double,
        val source: MeasurementSource,
        val observedBytes: Long
    )

    /**
     * observedBytes counts bytes that have left OkHttp's send queue, not the bytes the server
     * reported.
     */
    data class UploadResult(
        val speedMbps: Double,
        val source: MeasurementSource,
        val observedBytes: Long
    )

    /**
     * runDownload and runUpload set only SERVER_FINAL, LOCAL_PROGRESS or NONE. SERVER_FINAL marks
     * a speed backed by server TCPInfo totals under each method's rules, LOCAL_PROGRESS any other
     * positive speed, and NONE covers everything else.
     */
    enum class MeasurementSource {
        SERVER_FINAL,
        LOCAL_BINARY,
        LOCAL_PROGRESS,
        NONE
    }

    /**
     * Thrown for HTTP 429 by locateOnce, runDownload and runUpload, so callers can back off
     * separately from other I/O failures. MlabUnauthorizedException does the same for 401 in the
     * two test methods.
     */
    class MlabRateLimitException(message: String) : IOException(message)
    class MlabUnauthorizedException(message: String) : IOException(message)

    /**
     * elapsedUs is microseconds since the test started, and speedMbps is a windowed rate from
     * appendWindowedRate.
     */
    internal data class TimedSpeedSample(
        val elapsedUs: Long,
        val speedMbps: Double
    )

    /**
     * numBytes is a cumulative byte count, not a per-message size. That is what lets
     * appendWindowedRate subtract two samples.
     */
    internal data class TimedByteSample(
        val elapsedUs: Long,
        val numBytes: Long
    )

    /**
     * Each client comes from its own buildClient call, so shutting down its dispatcher executor
     * and evicting its pool affects no other request. The lease is released last, after the
     * sockets on that network are gone.
     */
    private fun cleanupClient(client: OkHttpClient, lease: NetworkLease? = null) {
        client.dispatcher.cancelAll()
        client.dispatcher.executorService.shutdown()
        client.connectionPool.evictAll()
        lease?.release()
    }

    /**
     * Resets the process default network to none and runs after every bypass-VPN operation. A
     * missing application instance or a failing call leaves the binding as it is and only logs.
     */
    private fun clearProcessNetworkBinding() {
        try {
            val ctx = EZclubApp.instance ?: return
            val connectivityManager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
            connectivityManager.bindProcessToNetwork(null)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to reset process network binding: ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    // Measures TCP connect time against the server to establish a ping baseline
    // before speed tests.
    @Throws(IOException::class, InterruptedException::class)
    fun measureQuality(
        wssUrl: String,
        proxy: Proxy? = null,
        bypassVpn: Boolean = false,
        attempts: Int = 6,
        connectTimeoutMs: Int = 1_500,
    ): QualityResult {
        // Ping is the raw TCP connect time, with no TLS or WebSocket handshake. An unparsable URL,
        // or one without a host, returns all -1 values before any network work.
        val uri = try { URI(wssUrl) } catch (_: Exception) { return QualityResult(-1, -1, -1.0) }
        val host = uri.host ?: return QualityResult(-1, -1, -1.0)
        // Without an explicit port, the default comes from the scheme check: 443 on a match and 80
        // otherwise.
        val port = if (uri.port > 0) uri.port else if (uri.scheme.equals("", true)) 443 else 80

        // The bypass path needs a non-VPN network; give up if none is available.
        val wifiLease: NetworkLease? = if (bypassVpn) {
            // Without a qualifying non-VPN network, the method returns -1 ping, -1 jitter and -1.0
            // loss, which is distinct from a measured 100% loss.
            acquireNonVpnNetwork() ?: return QualityResult(-1, -1, -1.0)
        } else null

        // Raw TCP connect time serves as the ping sample.
        val samples = mutableListOf<Long>()
        var losses = 0
        try {
            // Each attempt opens a fresh socket, so every sample includes a full TCP handshake. A
            // given proxy takes precedence over the lease, and through a SOCKS proxy the timing
            // also covers the proxy negotiation.
            repeat(attempts) { attempt ->
                val rawSocket = when {
                    proxy != null -> Socket(proxy)
                    // Sockets from the network's own socket factory are bound to the leased
                    // non-VPN network without touching the process binding.
                    wifiLease != null ->
                        @Suppress("BlockingMethodInNonBlockingContext")
                        wifiLease.network.socketFactory.createSocket()
                    else -> Socket()
                }
                try {
                    rawSocket.tcpNoDelay = true
                    rawSocket.soTimeout = connectTimeoutMs
                    val started = System.currentTimeMillis()
                    rawSocket.connect(InetSocketAddress(host, port), connectTimeoutMs)
                    samples += (System.currentTimeMillis() - started)
                } catch (_: Exception) {
                    // Any failure counts as one loss and adds no sample. This includes a refused
                    // connection and a connect slower than connectTimeoutMs.
                    losses++
                } finally {
                    try { rawSocket.close() } catch (_: Exception) {}
                }
                // Pauses 75 ms between attempts but not after the last one. With the defaults, the
                // loop takes at most 6 × 1,500 + 5 × 75 = 9,375 ms plus socket close time.
                if (attempt + 1 < attempts) {
                    Thread.sleep(75)
                }
            }
        } finally {
            // Runs even when the sleep is interrupted, so a callback-backed lease is not left
            // registered.
            wifiLease?.release()
            if (bypassVpn) clearProcessNetworkBinding()
        }

        // With no successful connect, loss is the share of failed attempts, e.g. 6 of 6 gives
        // 100.0. coerceAtLeast(1) keeps attempts = 0 from dividing by zero.
        if (samples.isEmpty()) {
            return QualityResult(-1, -1, losses * 100.0 / attempts.coerceAtLeast(1))
        }
        // This is the upper median for an even count. Samples 40, 20, 50, 30 sort to 20, 30, 40,
        // 50, and index 2 gives 40.
        val median = samples.sorted().let { it[it.size / 2] }
        // Jitter is the mean absolute difference between consecutive samples in attempt order,
        // truncated. 20, 30, 25 give (10 + 5) / 2 = 7.5, reported as 7; fewer than two samples
        // give -1.
        val jitter = if (samples.size < 2) -1L else
            samples.zipWithNext { a, b -> abs(b - a).toDouble() }.average().toLong()
        return QualityResult(
            pingMs = median,
            jitterMs = jitter,
            lossPercent = losses * 100.0 / attempts.coerceAtLeast(1)
        )
    }

    /**
     * Returns Mbps over the trailing 1 s of a cumulative byte counter. Bytes × 8 / microseconds is
     * bits per microsecond, which equals megabits per second. The deque is the caller's per-stream
     * history and is changed in place.
     */
    internal fun appendWindowedRate(
        samples: ArrayDeque<TimedByteSample>,
        elapsedUs: Long,
        numBytes: Long
    ): Double? {
        // Non-positive time or bytes produce no sample and leave the history untouched.
        if (elapsedUs <= 0L || numBytes <= 0L) {
            return null
        }

        val previous = samples.lastOrNull()
        // A timestamp that does not advance, or a byte count that goes down, is treated as a new
        // stream, so the history restarts from this sample.
        if (previous != null && (elapsedUs <= previous.elapsedUs || numBytes < previous.numBytes)) {
            samples.clear()
        }

        samples.addLast(TimedByteSample(elapsedUs, numBytes))

        val windowStartUs = elapsedUs - PROGRESS_WINDOW_US
        // Drops the oldest sample while the next one is already at or before the window start,
        // leaving exactly one sample at or before it as the baseline. With samples at 0.2, 0.5 and
        // 1.3 s and now at 1.6 s, only 0.2 s is dropped, since 0.5 s still lies before the 0.6 s
        // start.
        while (samples.size > 1 && samples.elementAt(1).elapsedUs <= windowStartUs) {
            samples.removeFirst()
        }

        val baseline = samples.firstOrNull() ?: return null
        val deltaElapsedUs = elapsedUs - baseline.elapsedUs
        val deltaBytes = numBytes - baseline.numBytes
        // Until the kept history spans a full second, or when bytes did not grow, the cumulative
        // average is returned instead: 125,000 bytes at 100,000 µs give 10 Mbps.
        if (deltaElapsedUs <= 0L || deltaBytes <= 0L || deltaElapsedUs < PROGRESS_WINDOW_US) {
            return numBytes * 8.0 / elapsedUs
        }
        // For example, a baseline of 1,000,000 bytes at 0.5 s and 4,000,000 bytes at 1.6 s give
        // 3,000,000 × 8 / 1,100,000 ≈ 21.8 Mbps.
        return deltaBytes * 8.0 / deltaElapsedUs
    }

    /**
     * Averages the speeds recorded after warmupUs, dropping zero and negative values, then trims
     * 10% from each end of the sorted list. Returns 0.0 when nothing remains, which callers read
     * as no usable samples.
     */
    private fun trimmedMean(samples: List<TimedSpeedSample>, warmupUs: Long): Double {
        val stableSpeeds = samples
            .filter { it.elapsedUs >= warmupUs && it.speedMbps > 0.0 }
            .map { it.speedMbps }
            .sorted()

        if (stableSpeeds.isEmpty()) {
            return 0.0
        }

        // 25 speeds give trimCount 2 and average indices 2 to 22, which is 21 values. Fewer than
        // 10 speeds trim nothing. The coercions keep at least one value, so a single speed is
        // returned as is.
        val trimCount = (stableSpeeds.size * TRIMMED_MEAN_FRACTION).toInt()
        val fromIdx = trimCount.coerceAtMost(stableSpeeds.lastIndex)
        val toIdx = (stableSpeeds.size - trimCount).coerceAtLeast(fromIdx + 1)
        return stableSpeeds.subList(fromIdx, toIdx).average()
    }

    /**
     * A null expiry never counts as expired here. A known one counts as expired from
     * LOCATE_CACHE_MIN_VALIDITY_MS before it.
     */
    private fun isLocateTokenExpired(expiresAtMs: Long?, nowMs: Long): Boolean {
        return expiresAtMs != null && nowMs >= expiresAtMs - LOCATE_CACHE_MIN_VALIDITY_MS
    }

    private fun isLocateExpired(savedAtMs: Long, expiresAtMs: Long?, nowMs: Long): Boolean {
        return isLocateCacheStale(savedAtMs, nowMs) || isLocateTokenExpired(expiresAtMs, nowMs)
    }

    /**
     * Restores the padding that URL-safe base64 may drop: a 10-character part gets two pad
     * characters to reach 12. A decode error returns null.
     */
    private fun decodeUrlSafeBase64(encoded: String): ByteArray? {
        var normalized = encoded
        when (normalized.length % 4) {
            1 -> normalized += "==="
            2 -> normalized += "=="
            3 -> normalized += "="
        }
        return try {
            Base64.decode(normalized, Base64.URL_SAFE or Base64.NO_WRAP)
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    /**
     * Looks for an access_token query parameter, splits its value and base64url-decodes the
     * element at index 1 as JSON. It returns the exp claim scaled from seconds to ms, so exp 1,000
     * gives 1,000,000. Any missing piece, decode error or exp of 0 or less yields null, leaving
     * only the 12 h TTL.
     */
    private fun extractLocateExpiryMs(url: String): Long? {
        return try {
            val rawQuery = URI(url).rawQuery ?: return null
            val tokenChunk = rawQuery
                .split(*charArrayOf())
                .firstOrNull { it.startsWith("access_token=") }
                ?.substringAfter('=')
                ?: return null
            val tokenParts = tokenChunk.split(*charArrayOf())
            val payloadPart = tokenParts.getOrNull(1) ?: return null
            val payload = decodeUrlSafeBase64(payloadPart) ?: return null
            val json = JSONObject(String(payload, Charsets.UTF_8))
            val expSeconds = json.optLong("exp", 0L)
            if (expSeconds > 0L) expSeconds * 1000L else null
        } catch (_: Exception) {
            null
        }
    }

    private fun buildDirectWsUrl(url: String): String? {
        return try {
            val uri = URI(url)
            val host = uri.host ?: return null
            val scheme = when (uri.scheme?.lowercase()) {
                "", "" -> uri.scheme.lowercase()
                else -> ""
            }
            // Keep only scheme, host, port and path; the query with the token is dropped.
            val path = uri.rawPath?.takeIf { it.isNotBlank() } ?: return null
            URI(scheme, null, host, uri.port, path, null, null).toString()
        } catch (_: Exception) {
            null
        }
    }

    private fun toPinnedEndpoint(endpoint: LocateEndpoint): LocateEndpoint? {
        val downloadUrl = buildDirectWsUrl(endpoint.downloadUrl) ?: return null
        val uploadUrl = buildDirectWsUrl(endpoint.uploadUrl) ?: return null
        return LocateEndpoint(downloadUrl = downloadUrl, uploadUrl = uploadUrl, server = endpoint.server)
    }

    private fun toPinnedLocateResult(result: LocateResult): LocateResult? {
        val candidates = result.allCandidates().mapNotNull(::toPinnedEndpoint)
        val first = candidates.firstOrNull() ?: return null
        return LocateResult(
            downloadUrl = first.downloadUrl,
            uploadUrl = first.uploadUrl,
            server = first.server.ifBlank { result.server },
            city = result.city,
            country = result.country,
            candidates = candidates,
        )
    }

    /**
     * Gathers the expiry of every top-level and candidate URL and keeps the earliest, so the entry
     * expires with its first token. Expiries of 1,000,000 and 1,200,000 ms give 1,000,000; null
     * when none is readable.
     */
    private fun extractLocateExpiryMs(result: LocateResult): Long? {
        return buildList {
            add(result.downloadUrl)
            add(result.uploadUrl)
            for (candidate in result.allCandidates()) {
                add(candidate.downloadUrl)
                add(candidate.uploadUrl)
            }
        }
            .mapNotNull(::extractLocateExpiryMs)
            .minOrNull()
    }

    /**
     * Checks memory first, then the JSON file. It returns an entry younger than 12 h even if its
     * token has expired, leaving that decision to callers. A successful file read also refills
     * cachedLocate.
     */
    private fun readCachedLocateEntry(nowMs: Long = System.currentTimeMillis()): CachedLocate? {
        // A stale in-memory entry falls through to the file rather than being returned.
        cachedLocate?.let { entry ->
            if (!isLocateCacheStale(entry.savedAtMs, nowMs)) {
                return entry
            }
        }

        val cacheFile = locateCacheFile() ?: return null
        if (!cacheFile.exists()) {
            return null
        }
        return try {
            val json = JSONObject(cacheFile.readText())
            // The save time sits under the same key that writeCachedLocate writes it to. A missing
            // value reads as 0, which isLocateCacheStale treats as stale.
            val savedAt = json.optLong("", 0L)
            val downloadUrl = json.optString("downloadUrl", "")
            val uploadUrl = json.optString("uploadUrl", "")
            val server = json.optString("server", "")
            // Blank city or country become null, which matchesRequestedLocation and
            // invalidateStaleLocate treat as unknown.
            val city = json.optString("city", "").trim().takeIf { it.isNotEmpty() }
            val country = json.optString("country", "").trim().takeIf { it.isNotEmpty() }
            val candidates = buildList {
                val array = json.optJSONArray("candidates")
                if (array != null) {
                    for (i in 0 until array.length()) {
                        val item = array.optJSONObject(i) ?: continue
                        val itemDownload = item.optString("downloadUrl", "")
                        val itemUpload = item.optString("uploadUrl", "")
                        // Candidates missing either URL are skipped, and a blank candidate server
                        // inherits the top-level one.
                        if (itemDownload.isBlank() || itemUpload.isBlank()) continue
                        add(
                            LocateEndpoint(
                                downloadUrl = itemDownload,
                                uploadUrl = itemUpload,
                                server = item.optString("server", "").ifBlank { server },
                            )
                        )
                    }
                }
            }
            // A file without both primary URLs, or saved more than 12 h ago, yields null but is
            // not deleted.
            if (downloadUrl.isBlank() || uploadUrl.isBlank() || isLocateCacheStale(savedAt, nowMs)) {
                null
            } else {
                val cachedResult = LocateResult(
                    downloadUrl = downloadUrl,
                    uploadUrl = uploadUrl,
                    server = server,
                    city = city,
                    country = country,
                    candidates = candidates,
                )
                // A stored expiry wins. A file without one has it recomputed from the tokens in
                // its URLs.
                val expiresAtMs = json.optLong("expiresAtMs", 0L).takeIf { it > 0L }
                    ?: extractLocateExpiryMs(cachedResult)
                cachedLocate = CachedLocate(cachedResult, savedAt, expiresAtMs)
                cachedLocate
            }
        } catch (e: Exception) {
            // Unreadable or malformed files are logged and treated as a miss. The file stays in
            // place until the next write overwrites it.
            Log.w(TAG, "M-Lab locate cache read failed: ${e.javaClass.simpleName}: ${e.message}")
            null
        }
    }

    /**
     * Without the application instance no file is used, so caching is memory-only and invalidation
     * deletes nothing.
     */
    private fun locateCacheFile(): File? {
        val ctx = EZclubApp.instance ?: return null
        return File(ctx.cacheDir, "mlab_locate_cache.json")
    }

    /**
     * Returns a cached result only when it is under 12 h old and its token has more than 30 s
     * left. Otherwise it returns null, with the entry still held in cachedLocate for locate's
     * fallbacks.
     */
    private fun readCachedLocate(
        nowMs: Long = System.currentTimeMillis(),
        allowPinnedServerFallback: Boolean = true,
    ): LocateResult? {
        val entry = readCachedLocateEntry(nowMs) ?: return null
        if (!isLocateTokenExpired(entry.expiresAtMs, nowMs)) {
            return entry.result
        }
        // Expired entries are kept in memory so we can keep the sticky server
        // preference when locate itself is temporarily throttled.
        entry.expiresAtMs?.let { expiresAtMs ->
            Log.i(TAG, "M-Lab locate: cached token expired ${(nowMs - expiresAtMs) / 1000}s ago, refreshing")
        }
        return null
    }

    /**
     * Updates memory before disk, so a failed write still leaves the new result usable in this
     * process. The file is rewritten whole, and candidates are saved only when the list is
     * non-empty.
     */
    private fun writeCachedLocate(result: LocateResult, nowMs: Long = System.currentTimeMillis()) {
        val expiresAtMs = extractLocateExpiryMs(result)
        cachedLocate = CachedLocate(result, nowMs, expiresAtMs)
        val cacheFile = locateCacheFile() ?: return
        try {
            val json = JSONObject().apply {
                // This is the same key readCachedLocateEntry reads the save time from. The two
                // must stay in step, or every file read counts as stale.
                put("", nowMs)
                put("downloadUrl", result.downloadUrl)
                put("uploadUrl", result.uploadUrl)
                put("server", result.server)
                result.city?.let { put("city", it) }
                result.country?.let { put("country", it) }
                if (result.candidates.isNotEmpty()) {
                    put("candidates", JSONArray().apply {
                        result.candidates.forEach { candidate ->
                            put(JSONObject().apply {
                                put("downloadUrl", candidate.downloadUrl)
                                put("uploadUrl", candidate.uploadUrl)
                                put("server", candidate.server)
                            })
                        }
                    })
                }
                // Saving the expiry spares a token parse on the next read. It is omitted when no
                // URL had a readable one.
                expiresAtMs?.let { put("expiresAtMs", it) }
            }
            cacheFile.writeText(json.toString())
        } catch (e: Exception) {
            Log.w(TAG, "M-Lab locate cache write failed: ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    /**
     * Clears both cache layers but leaves rateLimitedUntilMs, so an active cooldown still
     * suppresses locate HTTP calls made without a proxy.
     */
    fun invalidateLocate(reason: String) {
        Log.i(TAG, "M-Lab locate: invalidating cache ($reason)")
        cachedLocate = null
        locateCacheFile()?.delete()
    }

    /**
     * A network qualifies only if it offers internet, is not a VPN and runs over Wi-Fi, cellular
     * or Ethernet. Null capabilities, as for a network the system no longer knows, reject it.
     */
    internal fun hasUsableNonVpnNetwork(
        connectivityManager: ConnectivityManager,
        network: android.net.Network
    ): Boolean {
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            return false
        }
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            return false
        }
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    private fun acquireNonVpnNetwork(timeoutMs: Long = NON_VPN_NETWORK_TIMEOUT_MS): NetworkLease? {
        val ctx = EZclubApp.instance ?: return null
        val connectivityManager =
            ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null

        // An already connected qualifying network is returned at once with a null callback. Its
        // lease therefore holds no request, and releasing it does nothing.
        connectivityManager.allNetworks.forEach { network ->
            if (hasUsableNonVpnNetwork(connectivityManager, network)) {
                return NetworkLease(connectivityManager, network, null)
            }
        }

        // Otherwise the method asks the system for a non-VPN internet network and waits up to
        // timeoutMs for a callback.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        val latch = CountDownLatch(1)
        // A one-slot array lets the callback publish its choice. The write happens before
        // countDown and the read after await, which orders them across threads.
        val selectedNetwork = arrayOfNulls<Network>(1)
        val callback = object : ConnectivityManager.NetworkCallback() {
            // onAvailable accepts whatever network satisfies the request, while
            // onCapabilitiesChanged also applies the transport filter of hasUsableNonVpnNetwork.
            override fun onAvailable(network: android.net.Network) {
                selectedNetwork[0] = network
                latch.countDown()
            }

            override fun onCapabilitiesChanged(
                network: android.net.Network,
                networkCapabilities: NetworkCapabilities
            ) {
                if (hasUsableNonVpnNetwork(connectivityManager, network)) {
                    selectedNetwork[0] = network
                    latch.countDown()
                }
            }
        }
        return try {
            connectivityManager.requestNetwork(request, callback)
            // A timeout yields null rather than an exception.
            val acquired = latch.await(timeoutMs, TimeUnit.MILLISECONDS)
            if (acquired) {
                selectedNetwork[0]?.let { NetworkLease(connectivityManager, it, callback) }
            } else {
                null
            }
        } catch (e: Exception) {
            Log.w(TAG, "Non-VPN network request failed: ${e.javaClass.simpleName}: ${e.message}")
            null
        } finally {
            // The callback stays registered when a network was chosen, because the lease then owns
            // it and the active request keeps that network up. Otherwise it is unregistered here.
            if (selectedNetwork[0] == null) {
                try {
                    connectivityManager.unregisterNetworkCallback(callback)
                } catch (_: Exception) {
                }
            }
        }
    }

    /**
     * Couples a network with the callback that requested it. release unregisters that callback,
     * ending the request, and does nothing for leases found among existing networks.
     */
    internal data class NetworkLease(
        val connectivityManager: ConnectivityManager,
        val network: android.net.Network,
        val callback: ConnectivityManager.NetworkCallback?
    ) {
        fun release() {
            val registeredCallback = callback ?: return
            try {
                connectivityManager.unregisterNetworkCallback(registeredCallback)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Returns a new client plus the lease it depends on, and the caller must pass both to
     * cleanupClient. With bypassVpn and no qualifying network, it throws IllegalStateException
     * before any client is built.
     */
    private fun buildClient(
        proxy: Proxy? = null,
        bypassVpn: Boolean = false,
        connectTimeoutSec: Long,
        readTimeoutSec: Long,
        writeTimeoutSec: Long? = null,
    ): Pair<OkHttpClient, NetworkLease?> {
        val lease = if (bypassVpn) {
            acquireNonVpnNetwork()
                ?: throw IllegalStateException("Не удалось получить сеть в обход VPN")
        } else {
            null
        }
        // Through a proxy, connect is raised to at least 30 s, and read and write to at least 45
        // s. A 15 s / 30 s download request becomes 30 s / 45 s; without a proxy the values pass
        // through unchanged.
        val tunneledConnectTimeoutSec = if (proxy != null) maxOf(connectTimeoutSec, 30L) else connectTimeoutSec
        val tunneledReadTimeoutSec = if (proxy != null) maxOf(readTimeoutSec, 45L) else readTimeoutSec
        // The write timeout is set only when given; otherwise OkHttp's default applies.
        val tunneledWriteTimeoutSec = writeTimeoutSec?.let { value ->
            if (proxy != null) maxOf(value, 45L) else value
        }
        val builder = OkHttpClient.Builder()
            .connectTimeout(tunneledConnectTimeoutSec, TimeUnit.SECONDS)
            .readTimeout(tunneledReadTimeoutSec, TimeUnit.SECONDS)
            .apply { tunneledWriteTimeoutSec?.let { writeTimeout(it, TimeUnit.SECONDS) } }
        // A proxy wins over a lease. With both present, the client uses the proxy, and the lease
        // is held unused until cleanup releases it.
        if (proxy != null) {
            builder.proxy(proxy)
        } else if (lease != null) {
            // Bind sockets to the selected network before TLS/WebSocket upgrade.
            builder.proxy(Proxy.NO_PROXY)
            builder.socketFactory(lease.network.socketFactory)
            // Resolves names on the leased network so DNS follows the sockets. An empty answer or
            // an error falls back to Dns.SYSTEM, which resolves on the process default network.
            builder.dns(object : Dns {
                override fun lookup(hostname: String): List<InetAddress> {
                    return try {
                        val resolved = lease.network.getAllByName(hostname)
                            .filterIsInstance<InetAddress>()
                        if (resolved.isEmpty()) {
                            Dns.SYSTEM.lookup(hostname)
                                .also { Log.i(TAG, "No DNS records via selected network for $hostname, using system DNS $it") }
                        } else {
                            resolved
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "DNS lookup via selected network failed for $hostname: ${e.javaClass.simpleName}: ${e.message}")
                        Dns.SYSTEM.lookup(hostname)
                            .also { Log.i(TAG, "Falling back to system DNS for $hostname: $it") }
                    }
                }
            })
        }
        return builder.build() to lease
    }

    /**
     * Labels a server with a city from the hostname code table, or else the location's city, then
     * appends the country. With neither, it falls back to the machine name. A matched code "fra"
     * with country "DE" gives "Frankfurt, DE".
     */
    private fun buildServerLabel(result: JSONObject): String {
        val machine = result.optString("machine", "")
        // The hostname defaults to the machine field when absent.
        val hostname = result.optString("hostname", machine)
        val location = result.optJSONObject("location")
        // Group 1 of the pattern match on the lowercased hostname selects the table entry. No
        // match, or an unknown code, gives null.
        val mlabCity = Regex("").find(hostname.lowercase())?.groupValues?.getOrNull(1)
        val cityFromCode = when (mlabCity) {
            "ams" -> "Amsterdam"
            "arn" -> "Stockholm"
            "atl" -> "Atlanta"
            "beg" -> "Belgrade"
            "bru" -> "Brussels"
            "bud" -> "Budapest"
            "cph" -> "Copenhagen"
            "den" -> "Denver"
            "dfw" -> "Dallas"
            "fra" -> "Frankfurt"
            "gru" -> "São Paulo"
            "ham" -> "Hamburg"
            "hel" -> "Helsinki"
            "iad" -> "Washington DC"
            "jfk" -> "New York"
            "lax" -> "Los Angeles"
            "lhr" -> "London"
            "lju" -> "Ljubljana"
            "mad" -> "Madrid"
            "mia" -> "Miami"
            "mil" -> "Milan"
            "muc" -> "Munich"
            "nrt" -> "Tokyo"
            "ord" -> "Chicago"
            "osl" -> "Oslo"
            "par" -> "Paris"
            "pdx" -> "Portland"
            "prg" -> "Prague"
            "sea" -> "Seattle"
            "sin" -> "Singapore"
            "sof" -> "Sofia"
            "svg" -> "Stavanger"
            "syd" -> ""
            "tpe" -> "Taipei"
            "trn" -> "Turin"
            "vie" -> "Vienna"
            "waw" -> "Warsaw"
            "yyz" -> "Toronto"
            "zrh" -> "Zurich"
            else -> null
        }
        // A code found in the table replaces the location's city even when the location names one.
        val city = buildString {
            val resolvedCity = cityFromCode ?: location?.optString("city").orEmpty()
            val resolvedCountry = location?.optString("country").orEmpty()
            if (resolvedCity.isNotBlank()) {
                append(resolvedCity)
            }
            if (resolvedCountry.isNotBlank()) {
                if (isNotEmpty()) append(", ")
                append(resolvedCountry)
            }
            if (isEmpty()) {
                append(machine)
            }
        }
        return city
    }

    /**
     * Compares after trimming and lowercasing, and any unknown side passes. A known country
     * mismatch fails. The city is checked only when no country was requested, by substring in
     * either direction, so "new york" matches "New York City".
     */
    private fun matchesRequestedLocation(
        result: LocateResult,
        countryOverride: String?,
        cityOverride: String?,
    ): Boolean {
        val requestedCountry = countryOverride?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
        val requestedCity = cityOverride?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
        val actualCountry = result.country?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
        val actualCity = result.city?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }

        if (requestedCountry != null && actualCountry != null && actualCountry != requestedCountry) {
            return false
        }
        if (requestedCountry == null && requestedCity != null && actualCity != null) {
            return actualCity.contains(requestedCity) || requestedCity.contains(actualCity)
        }
        return true
    }

    // Single locate request against a specific base URL
    private fun locateOnce(
        baseUrl: String,
        proxy: Proxy? = null,
        bypassVpn: Boolean = false,
        countryOverride: String? = null,
        cityOverride: String? = null,
    ): LocateResult? {
        // 10 s connect and read timeouts, raised to 30 s and 45 s when a proxy is used.
        val (client, lease) = buildClient(proxy, bypassVpn, connectTimeoutSec = 10L, readTimeoutSec = 10L)
        try {
            val urlBuilder = Uri.parse(baseUrl).buildUpon()
            urlBuilder.appendQueryParameter("client_name", "")
            // An explicit country or city is trimmed and sent as given, and blank values are left
            // out.
            if (!countryOverride.isNullOrBlank()) {
                urlBuilder.appendQueryParameter("country", countryOverride.trim())
            }
            if (!cityOverride.isNullOrBlank()) {
                urlBuilder.appendQueryParameter("city", cityOverride.trim())
            }
            // Without a location override, pass the cached caller position
            val geo = cachedGeo
            // Coordinates are sent only when there is no location override and the cached geo is
            // younger than 24 h.
            if (countryOverride.isNullOrBlank() && cityOverride.isNullOrBlank() && geo != null && System.currentTimeMillis() - geo.savedAt < GEO_CACHE_TTL_MS) {
                urlBuilder.appendQueryParameter("lat", geo.lat.toString())
                urlBuilder.appendQueryParameter("lon", geo.lon.toString())
            }
            val request = Request.Builder()
                .url(urlBuilder.build().toString())
                .header("User-Agent", "")
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    // A 429 becomes MlabRateLimitException for locateWithRetry to handle. Any
                    // other non-2xx status yields null, as do a missing body and an empty results
                    // array.
                    if (response.code == 429) throw MlabRateLimitException("M-Lab locate rate-limit")
                    Log.w(TAG, "M-Lab locate HTTP ${response.code}")
                    return null
                }
                val body = response.body?.string() ?: return null
                val json = JSONObject(body)
                // A body without results makes getJSONArray throw, which the caller catches as a
                // generic failure.
                val results = json.getJSONArray("results")
                if (results.length() == 0) return null

                // Each result with both URL fields set becomes a candidate, in server order;
                // entries without them are skipped.
                val candidates = buildList {
                    for (i in 0 until results.length()) {
                        val result = results.optJSONObject(i) ?: continue
                        val urls = result.optJSONObject("urls") ?: continue
                        val downloadUrl = urls.optString("", "")
                        val uploadUrl = urls.optString("", "")
                        if (downloadUrl.isBlank() || uploadUrl.isBlank()) continue
                        add(
                            LocateEndpoint(
                                downloadUrl = downloadUrl,
                                uploadUrl = uploadUrl,
                                server = buildServerLabel(result),
                            )
                        )
                    }
                }
                if (candidates.isEmpty()) return null

                // The first candidate becomes the primary endpoint. City and country come from the
                // location of results[0], with blanks turned to null.
                val selected = candidates.first()
                val first = results.optJSONObject(0)
                val firstLocation = first?.optJSONObject("location")
                return LocateResult(
                    downloadUrl = selected.downloadUrl,
                    uploadUrl = selected.uploadUrl,
                    server = selected.server,
                    city = firstLocation?.optString("city")?.trim()?.takeIf { it.isNotEmpty() },
                    country = firstLocation?.optString("country")?.trim()?.takeIf { it.isNotEmpty() },
                    candidates = candidates,
                )
            }
        } finally {
            // Runs on every exit, including exceptions and the early returns inside use.
            cleanupClient(client, lease)
            if (bypassVpn) clearProcessNetworkBinding()
        }
    }

    // Retries locate up to LOCATE_MAX_ATTEMPTS times.
    // Alternates: even attempts → via SOCKS tunnel, odd attempts → direct (bypassVpn).
    private fun locateWithRetry(
        proxy: Proxy? = null,
        bypassVpn: Boolean = false,
        countryOverride: String? = null,
        cityOverride: String? = null,
    ): LocateResult? {
        // Holds the most recent 429 seen across attempts. Once it is set, the linear backoff no
        // longer runs, and the exception is rethrown if no attempt succeeds.
        var lastRateLimitException: MlabRateLimitException? = null
        repeat(LOCATE_MAX_ATTEMPTS) { attempt ->
            // Alternate paths: even → via SOCKS (VPN tunnel), odd → direct
            val useDirect = bypassVpn || (attempt % 2 != 0)
            // Tunneled attempts without a caller proxy use a SOCKS proxy on port 10809. A caller
            // proxy is used as given on every attempt, and on direct attempts buildClient then
            // prefers it over the lease.
            val tunnelProxy = if (!useDirect && proxy == null) {
                Proxy(Proxy.Type.SOCKS, InetSocketAddress("", 10809))
            } else proxy
            Log.i(TAG, "M-Lab locate attempt ${attempt + 1}/$LOCATE_MAX_ATTEMPTS (bypassVpn=$useDirect)")
            try {
                val result = locateOnce(DIRECT_LOCATE_URL, tunnelProxy, useDirect, countryOverride, cityOverride)
                // A result is accepted only if matchesRequestedLocation passes. Only override-free
                // results are cached, so a city or country query never replaces the default entry.
                if (result != null) {
                    if (matchesRequestedLocation(result, countryOverride, cityOverride)) {
                        if (countryOverride.isNullOrBlank() && cityOverride.isNullOrBlank()) {
                            writeCachedLocate(result)
                        }
                        rateLimitedUntilMs = 0L
                        return result
                    }
                    // A mismatched result is dropped, and the loop moves on to the next attempt
                    // after the normal backoff.
                    Log.w(TAG, "M-Lab direct locate ignored mismatched result: requested=${listOfNotNull(cityOverride, countryOverride).joinToString(", ")} actual=${listOfNotNull(result.city, result.country).joinToString(", ")}")
                }
            } catch (e: MlabRateLimitException) {
                lastRateLimitException = e
                // 429 from M-Lab directly — mark cooldown and try the caching broker
                rateLimitedUntilMs = System.currentTimeMillis() + 300_000L
                Log.w(TAG, "M-Lab direct locate 429 on attempt ${attempt + 1}/$LOCATE_MAX_ATTEMPTS (bypassVpn=$useDirect), trying cached broker")
                try {
                    // The broker is tried once per rate-limited attempt, over the same path and
                    // with the same overrides. Its result is checked and cached by the same rules.
                    val result = locateOnce(CF_LOCATE_URL, tunnelProxy, useDirect, countryOverride, cityOverride)
                    if (result != null) {
                        if (matchesRequestedLocation(result, countryOverride, cityOverride)) {
                            if (countryOverride.isNullOrBlank() && cityOverride.isNullOrBlank()) {
                                writeCachedLocate(result)
                            }
                            rateLimitedUntilMs = 0L
                            return result
                        }
                        Log.w(TAG, "Brokered locate ignored mismatched result: requested=${listOfNotNull(cityOverride, countryOverride).joinToString(", ")} actual=${listOfNotNull(result.city, result.country).joinToString(", ")}")
                    }
                } catch (cfRl: MlabRateLimitException) {
                    lastRateLimitException = cfRl
                    Log.w(TAG, "Brokered locate 429 on attempt ${attempt + 1}/$LOCATE_MAX_ATTEMPTS (bypassVpn=$useDirect)")
                } catch (e: Exception) {
                    Log.w(TAG, "Brokered locate failed on attempt ${attempt + 1}/$LOCATE_MAX_ATTEMPTS: ${e.javaClass.simpleName}: ${e.message}")
                }
                // Rate-limited attempts wait 15 s before the next one, and return@repeat moves
                // straight on, bypassing the backoff below.
                if (attempt + 1 < LOCATE_MAX_ATTEMPTS) {
                    Log.i(TAG, "M-Lab locate rate-limited, retrying in ${LOCATE_RATE_LIMIT_RETRY_DELAY_MS}ms")
                    Thread.sleep(LOCATE_RATE_LIMIT_RETRY_DELAY_MS)
                }
                return@repeat
            } catch (e: Exception) {
                // Other failures, such as timeouts or bad JSON, are logged and fall through to the
                // backoff.
                Log.w(TAG, "M-Lab locate attempt ${attempt + 1}/$LOCATE_MAX_ATTEMPTS failed: ${e.javaClass.simpleName}: ${e.message}")
            }
            if (attempt + 1 < LOCATE_MAX_ATTEMPTS && lastRateLimitException == null) {
                // Backoff grows linearly, 1.5 s after the first attempt and 3 s after the second,
                // and stops once any 429 has been seen.
                Thread.sleep(LOCATE_RETRY_BACKOFF_MS * (attempt + 1L))
            }
        }
        // Rate limiting takes precedence over a plain failure, so a run with one 429 followed by
        // timeouts ends in MlabRateLimitException.
        lastRateLimitException?.let { throw it }
        return null
    }

    /**
     * Null when no valid cached entry exists or its server label is blank.
     */
    fun cachedServerName(): String? = cachedLocate()?.server?.takeIf { it.isNotBlank() }

    // Returns the last locate result without making any HTTP request.
    fun cachedLocate(): LocateResult? = readCachedLocate(allowPinnedServerFallback = false)

    // Drops the cached locate when its server city doesn't match the cached caller geo.
    fun invalidateStaleLocate() {
        // Needs cached geo, a fresh cached entry and a known server city; any missing piece leaves
        // the cache alone.
        val geo = cachedGeo ?: return
        val entry = readCachedLocateEntry() ?: return
        val serverCity = entry.result.city?.lowercase() ?: return
        val geoCity = geo.city.lowercase()
        // Compare by city — no HTTP needed
        if (serverCity != geoCity && !serverCity.contains(geoCity) && !geoCity.contains(serverCity)) {
            Log.i(TAG, "M-Lab locate: invalidating stale cache (server=$serverCity" + "" + "$geoCity)")
            // Cities count as matching when either contains the other, as "frankfurt" and
            // "frankfurt am main" do. Only an unrelated pair clears both cache layers.
            cachedLocate = null
            locateCacheFile()?.delete()
        }
    }

    /**
     * Location overrides bypass the cache entirely. During a 429 cooldown, a call without a proxy
     * answers from the cache. With preferCache, a valid cached result is returned, and a fresh
     * entry with an expired token is refreshed for the same city and country. Otherwise a full
     * locate runs, falling back to the cached entry on no result or on 429.
     */
    @Throws(MlabRateLimitException::class)
    fun locate(
        proxy: Proxy? = null,
        bypassVpn: Boolean = false,
        countryOverride: String? = null,
        cityOverride: String? = null,
        preferCache: Boolean = true,
    ): LocateResult? {
        val nowMs = System.currentTimeMillis()
        val hasLocationOverride = !countryOverride.isNullOrBlank() || !cityOverride.isNullOrBlank()
        // With an override, cachedEntry is null, so every useCachedLocate call below returns null.
        val cachedEntry = if (hasLocationOverride) null else readCachedLocateEntry(nowMs)
        // Skip HTTP if we're in a rate-limit cooldown
        if (proxy == null && nowMs < rateLimitedUntilMs) {
            // The cooldown applies only to calls without a proxy. The cached entry is returned
            // even with an expired token, and with no entry the result is null rather than an
            // exception.
            Log.i(TAG, "M-Lab locate: skipping (rate-limited for ${(rateLimitedUntilMs - nowMs) / 1000}s more)")
            return useCachedLocate(cachedEntry, nowMs, "rate-limited", allowExpiredFallback = true)
        }
        if (preferCache && !hasLocationOverride) {
            // Returns here when the cached token still has more than 30 s left.
            readCachedLocate(nowMs)?.also { return it }
            // Reached with a fresh entry whose token is expired or nearly so. The refresh pins the
            // cached city and country, so the new lookup targets the same region.
            if (cachedEntry != null && !isLocateCacheStale(cachedEntry.savedAtMs, nowMs)) {
                val cachedRegion = listOfNotNull(cachedEntry.result.city, cachedEntry.result.country).joinToString(", ")
                Log.i(TAG, "M-Lab locate token expired; refreshing sticky locate for ${cachedRegion.ifBlank { cachedEntry.result.server }}")
                try {
                    // locateWithRetry skips caching when overrides are passed, so the result is
                    // written here explicitly.
                    locateWithRetry(
                        proxy = proxy,
                        bypassVpn = bypassVpn,
                        countryOverride = cachedEntry.result.country,
                        cityOverride = cachedEntry.result.city,
                    )?.also { result ->
                        writeCachedLocate(result)
                        return result
                    }
                } catch (e: MlabRateLimitException) {
                    // A 429 during the refresh starts the cooldown and answers with the cached
                    // entry.
                    rateLimitedUntilMs = System.currentTimeMillis() + 300_000L
                    return useCachedLocate(cachedEntry, nowMs, "refresh rate-limited", allowExpiredFallback = true)
                        ?: throw e
                }
                // A refresh with no result also falls back to the cached entry. Control therefore
                // reaches the full locate below only when no fresh entry exists.
                useCachedLocate(cachedEntry, nowMs, "refresh failed", allowExpiredFallback = true)?.also { return it }
            }
        }
        return try {
            // With overrides, the result of this full locate is returned but not cached.
            locateWithRetry(proxy, bypassVpn, countryOverride, cityOverride)
                ?: if (preferCache && !hasLocationOverride) {
                    useCachedLocate(cachedEntry, nowMs, "returned no result", allowExpiredFallback = true)
                } else {
                    null
                }
        } catch (e: MlabRateLimitException) {
            // Restarts the 5-minute cooldown. Without a cache fallback, the 429 propagates to the
            // caller.
            rateLimitedUntilMs = System.currentTimeMillis() + 300_000L
            if (preferCache && !hasLocationOverride) {
                useCachedLocate(cachedEntry, nowMs, "rate-limited", allowExpiredFallback = true)?.also { return it }
            }
            throw e
        }
    }

    /**
     * Returns the entry's result. The token counts as expired only at its exact exp, without the
     * 30 s margin. An expired token is refused only when allowExpiredFallback is false, and every
     * caller in this object passes true.
     */
    private fun useCachedLocate(
        cachedEntry: CachedLocate?,
        nowMs: Long,
        reason: String,
        allowExpiredFallback: Boolean,
    ): LocateResult? {
        val entry = cachedEntry ?: return null
        val tokenExpired = entry.expiresAtMs?.let { nowMs >= it } == true
        if (tokenExpired && !allowExpiredFallback) {
            return null
        }
        val mode = if (allowExpiredFallback) "even with an expired token" else "with existing token"
        Log.w(TAG, "M-Lab locate $reason; reusing cached server ${entry.result.server} $mode")
        return entry.result
    }

    /**
     * Receives the server's binary stream and its TCPInfo text messages over an ndt7 WebSocket,
     * blocking until the server closes or the timeouts force an end. Listener callbacks run on
     * OkHttp threads and write into the locals below, which are read after the latch wait.
     * Rate-limit and unauthorized failures are thrown after cleanup; otherwise the result carries
     * speed, ping, jitter and loss.
     */
    @Throws(MlabRateLimitException::class, MlabUnauthorizedException::class, InterruptedException::class)
    fun runDownload(
        wssUrl: String,
        proxy: Proxy? = null,
        bypassVpn: Boolean = false,
        onProgress: ((currentMbps: Double) -> Unit)? = null
    ): SpeedResult {
        val localBytes = AtomicLong(0L)
        val serverElapsedUs = AtomicLong(0L)
        val serverReportedBytes = AtomicLong(0L)
        val endMs = AtomicLong(0L)
        val startMs = AtomicLong(0L)
        val closeRequested = AtomicBoolean(false)
        val rateLimited = AtomicBoolean(false)
        val unauthorized = AtomicBoolean(false)
        val sampleWindow = ArrayDeque<TimedByteSample>()
        val serverSamples = ArrayDeque<TimedByteSample>()
        val binarySamples = mutableListOf<TimedSpeedSample>()
        val timedSamples = mutableListOf<TimedSpeedSample>()
        val rttSamples = mutableListOf<Long>()
        val rttVarSamples = mutableListOf<Long>()
        // Plain vars written by the listener and read after the wait; the latch countdown orders
        // those writes before the reads.
        var avgRttFallback = -1L
        var rttVarFallback = -1L
        var lossPercent = -1.0

        // Fallback start time for the wall-clock estimate when no binary message ever arrived.
        val currentTimeMillis = System.currentTimeMillis()
        val latch = CountDownLatch(1)
        val (client, lease) = buildClient(proxy, bypassVpn, connectTimeoutSec = 15L, readTimeoutSec = 30L)
        val ws = client.newWebSocket(
            Request.Builder()
                .url(wssUrl)
                .header("Sec-WebSocket-Protocol", "net.measurementlab.ndt.v7")
                .header("User-Agent", "")
                .build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                    val now = System.currentTimeMillis()
                    // The clock starts at the first binary message, so local rates exclude
                    // connection and handshake time.
                    startMs.compareAndSet(0L, now)
                    val totalBytes = localBytes.addAndGet(bytes.size.toLong())
                    // The millisecond clock is scaled to microseconds to share units with the
                    // server's ElapsedTime.
                    val elapsedUs = (now - startMs.get()) * 1000L
                    appendWindowedRate(sampleWindow, elapsedUs, totalBytes)?.let { speedMbps ->
                        binarySamples += TimedSpeedSample(
                            elapsedUs = elapsedUs,
                            speedMbps = speedMbps
                        )
                        // The first second is withheld from the progress callback, since
                        // appendWindowedRate still returns a cumulative average there.
                        if (elapsedUs >= PROGRESS_WINDOW_US) {
                            onProgress?.invoke(speedMbps)
                        }
                    }
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    try {
                        // Only messages with a TCPInfo object count, and malformed text is
                        // swallowed by the catch below.
                        val tcpInfo = JSONObject(text).optJSONObject("TCPInfo") ?: return
                        // RTT values are reported in microseconds
                        tcpInfo.optLong("RTT", 0L).takeIf { it > 0L }?.let { rttUs ->
                            rttSamples += rttUs / 1000L
                        }
                        // MinRTT only sets the fallback ping, used when no RTT value arrived.
                        // RTTVar feeds both the jitter samples and its own fallback.
                        tcpInfo.optLong("MinRTT", 0L).takeIf { it > 0L }?.let { minRttUs ->
                            avgRttFallback = minRttUs / 1000L
                        }
                        tcpInfo.optLong("RTTVar", 0L).takeIf { it > 0L }?.let { rttVarUs ->
                            rttVarSamples += rttVarUs / 1000L
                            rttVarFallback = rttVarUs / 1000L
                        }
                        val bytesSent = tcpInfo.optLong("BytesSent", 0L)
                        if (bytesSent > 0L) {
                            // Loss is the retransmitted share of sent bytes, from the latest
                            // message only: 1,000 of 200,000 gives 0.5%.
                            lossPercent = tcpInfo.optLong("BytesRetrans", 0L) * 100.0 / bytesSent
                        }
                        // ElapsedTime and BytesAcked feed a separate window, so server-side rates
                        // stay apart from local ones.
                        val elapsedUs = tcpInfo.optLong("ElapsedTime", 0L)
                        val serverBytes = tcpInfo.optLong("BytesAcked", 0L)
                        appendWindowedRate(serverSamples, elapsedUs, serverBytes)?.let { speedMbps ->
                            timedSamples += TimedSpeedSample(
                                elapsedUs = elapsedUs,
                                speedMbps = speedMbps
                            )
                        }
                        // Maxima are kept, so an out-of-order or reset message cannot shrink the
                        // totals.
                        if (serverBytes > 0L) {
                            serverReportedBytes.set(maxOf(serverReportedBytes.get(), serverBytes))
                        }
                        if (elapsedUs > 0L && serverBytes > 0L) {
                            serverElapsedUs.set(maxOf(serverElapsedUs.get(), elapsedUs))
                        }
                    } catch (_: Exception) {
                    }
                }

                // The peer's close is answered once. closeRequested is shared with the timeout
                // path, so the client never sends a second close frame.
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    if (closeRequested.compareAndSet(false, true)) {
                        webSocket.close(1000, null)
                    }
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    endMs.set(System.currentTimeMillis())
                    latch.countDown()
                }

                // 401 and 429 are recorded rather than thrown, because this runs on an OkHttp
                // thread; runDownload throws them after cleanup.
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    val httpCode = response?.code
                    if (httpCode == 401) {
                        unauthorized.set(true)
                        Log.w(TAG, "NDT7 download websocket unauthorized: ${response?.message}")
                    } else if (httpCode == 429) {
                        rateLimited.set(true)
                        Log.w(TAG, "NDT7 download websocket rate-limited: ${response?.message}")
                    } else {
                        val summary = if (response != null) {
                            "HTTP ${response.code} ${response.message}"
                        } else {
                            "${t.javaClass.simpleName}: ${t.message}"
                        }
                        Log.w(TAG, "NDT7 download websocket failure: $summary")
                    }
                    // Keeps a close time already recorded; otherwise it stamps the failure time
                    // for the wall-clock fallback.
                    if (endMs.get() <= 0L) {
                        endMs.set(System.currentTimeMillis())
                    }
                    latch.countDown()
                }
            }
        )

        // After 25 s without a close, the client closes the socket itself and waits 1.5 s, then
        // cancels and waits 0.5 s more. The wait therefore ends within about 27 s.
        if (!latch.await(DOWNLOAD_WAIT_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
            Log.i(TAG, "NDT7 download: forcing websocket shutdown after timeout")
            if (closeRequested.compareAndSet(false, true)) {
                ws.close(1000, null)
            }
            if (!latch.await(DOWNLOAD_CLOSE_GRACE_MS, TimeUnit.MILLISECONDS)) {
                Log.i(TAG, "NDT7 download: canceling websocket after close grace timeout")
                ws.cancel()
                latch.await(500L, TimeUnit.MILLISECONDS)
            }
        }
        // Cleanup happens before any throw, so the client and lease are released on the error
        // paths too.
        cleanupClient(client, lease)
        if (bypassVpn) clearProcessNetworkBinding()
        if (rateLimited.get()) throw MlabRateLimitException("M-Lab download rate-limit")
        if (unauthorized.get()) throw MlabUnauthorizedException("M-Lab download unauthorized")

        val finalServerElapsedUs = serverElapsedUs.get()
        val finalServerBytes = serverReportedBytes.get()
        // Upper median of the RTT samples in ms: 30, 10, 20 give 20. With none, the last MinRTT
        // stands in, and the value is -1 if that never arrived either.
        val pingMs = if (rttSamples.isNotEmpty()) rttSamples.sorted()[rttSamples.size / 2] else avgRttFallback
        val jitterMs = if (rttVarSamples.isNotEmpty()) rttVarSamples.sorted()[rttVarSamples.size / 2] else rttVarFallback
        val speedMbps: Double
        val source: MeasurementSource

        // The server total counts as complete after at least 2 s of server time, and it then
        // yields the whole-test average: 50,000,000 bytes acked over 10,000,000 µs is 40 Mbps.
        val completeServerSample = finalServerElapsedUs >= COMPLETE_SERVER_SAMPLE_MIN_US && finalServerBytes > 0L
        val stableServerMbps = trimmedMean(timedSamples, DOWNLOAD_SAMPLE_WARMUP_US)
        val stableBinaryMbps = trimmedMean(binarySamples, DOWNLOAD_SAMPLE_WARMUP_US)

        // Priority order: the complete server total, then the trimmed mean of server windows, then
        // the trimmed mean of local windows, then a wall-clock average of received bytes.
        val fallbackMbps = when {
            completeServerSample -> finalServerBytes * 8.0 / finalServerElapsedUs
            stableServerMbps > 0.0 -> stableServerMbps
            stableBinaryMbps > 0.0 -> stableBinaryMbps
            else -> {
                val effectiveStartedAt = startMs.get().takeIf { it > 0L } ?: currentTimeMillis
                val effectiveEndedAt = endMs.get().takeIf { it > 0L } ?: System.currentTimeMillis()
                val durationMs = effectiveEndedAt - effectiveStartedAt
                if (durationMs > 0 && localBytes.get() > 0L) {
                    // This estimate is ms-based: 5,000,000 bytes over 4,000 ms give 40,000,000 /
                    // 4,000 / 1,000 = 10 Mbps.
                    localBytes.get() * 8.0 / durationMs / 1_000.0
                } else {
                    0.0
                }
            }
        }

        speedMbps = fallbackMbps
        // Only the complete server total is labeled SERVER_FINAL. Any other positive speed,
        // including one from server windows, is LOCAL_PROGRESS.
        source = when {
            completeServerSample -> MeasurementSource.SERVER_FINAL
            speedMbps > 0.0 -> MeasurementSource.LOCAL_PROGRESS
            else -> MeasurementSource.NONE
        }

        // Logged when server data exists but falls short of 2 s; the speed then came from windowed
        // or local samples.
        if (!completeServerSample && finalServerElapsedUs > 0L && finalServerBytes > 0L) {
            Log.w(
                TAG,
                "Ignoring partial NDT7 download server sample: " +
                    "elapsedUs=$finalServerElapsedUs bytes=$finalServerBytes localBytes=${localBytes.get()}"
            )
        }
        Log.i(
            TAG,
            "NDT7 download final: source=${source.name.lowercase()} " +
                    "serverElapsedUs=$finalServerElapsedUs serverBytes=$finalServerBytes " +
                    "localBytes=${localBytes.get()} stabilizedServerMbps=$stableServerMbps " +
                    "stabilizedLocalMbps=$stableBinaryMbps pingMs=$pingMs jitterMs=$jitterMs " +
                    "lossPercent=$lossPercent resultMbps=$speedMbps"
        )

        return SpeedResult(
            speedMbps = speedMbps,
            pingMs = pingMs,
            jitterMs = jitterMs,
            lossPercent = lossPercent,
            source = source,
            observedBytes = localBytes.get()
        )
    }

    /**
     * Streams zero-filled binary messages from a daemon thread started in onOpen, while the server
     * reports received bytes in TCPInfo text messages. The test ends when the server closes, on
     * failure, or after a 25 s timeout. The result prefers server-side figures over local ones.
     */
    @Throws(MlabRateLimitException::class, MlabUnauthorizedException::class, InterruptedException::class)
    fun runUpload(
        wssUrl: String,
        proxy: Proxy? = null,
        bypassVpn: Boolean = false,
        onProgress: ((currentMbps: Double) -> Unit)? = null
    ): UploadResult {
        val localBytes = AtomicLong(0L)
        val serverElapsedUs = AtomicLong(0L)
        val serverReportedBytes = AtomicLong(0L)
        val totalElapsedMs = AtomicLong(0L)
        // Time of the last growth in flushed bytes. It marks the end of the active period when the
        // server never starts a close.
        val lastActivityAt = AtomicLong(0L)
        val sentBytes = AtomicLong(0L)
        // Last BytesReceived seen, so progress fires only when the server reports new bytes.
        val ackedBytes = AtomicLong(0L)
        val closeRequested = AtomicBoolean(false)
        val rateLimited = AtomicBoolean(false)
        val unauthorized = AtomicBoolean(false)
        // Set by every close or failure callback, and it stops the pump loop.
        val serverClosing = AtomicBoolean(false)
        // Released when the pump thread exits or the socket fails; the main thread waits on it
        // before teardown.
        val drainLatch = CountDownLatch(1)
        val sampleWindow = ArrayDeque<TimedByteSample>()
        val binarySamples = mutableListOf<TimedSpeedSample>()
        val timedSamples = mutableListOf<TimedSpeedSample>()
        var finalServerMbps = 0.0
        val startedAt = System.currentTimeMillis()
        val doneLatch = CountDownLatch(1)
        // One zero-filled 8 KiB payload; larger sizes are fresh zero arrays.
        val chunk = ByteArray(8_192).toByteString()
        // 1 shl 24 is 16,777,216 bytes, the cap for a single message; from 8 KiB that is 11
        // doublings.
        val maxMessageSize = 1 shl 24
        // Matches OkHttp's 16 MiB outgoing queue limit, beyond which send returns false and the
        // socket is closed. The pump stays under it.
        val maxQueuedBytes = 16L * 1024L * 1024L

        val (client, lease) = buildClient(proxy, bypassVpn, connectTimeoutSec = 15L, readTimeoutSec = 30L, writeTimeoutSec = 30L)
        val ws = client.newWebSocket(
            Request.Builder()
                .url(wssUrl)
                .header("Sec-WebSocket-Protocol", "net.measurementlab.ndt.v7")
                .header("User-Agent", "")
                .build(),
            object : WebSocketListener() {
                // Server-side windowed history, separate from sampleWindow, which the pump thread
                // fills from local counts.
                private val serverWindow = ArrayDeque<TimedByteSample>()

                override fun onOpen(webSocket: WebSocket, response: Response) {
                    // Feed the socket from a separate thread so server measurements keep arriving
                    val pumpThread = Thread {
                        var message = chunk
                        try {
                            // Stops on a timeout, a server close or failure, or when send refuses
                            // a message.
                            while (!closeRequested.get() && !serverClosing.get()) {
                                // Backpressure: while the next message would push the queue past
                                // 16 MiB, the thread polls every 1 ms instead of sending.
                                if (webSocket.queueSize() + message.size > maxQueuedBytes) {
                                    Thread.sleep(1L)
                                    continue
                                }
                                if (!webSocket.send(message)) break
                                val queued = sentBytes.addAndGet(message.size.toLong())
                                val now = System.currentTimeMillis()
                                // Bytes that have left OkHttp's queue: 1,048,576 sent with 262,144
                                // still queued gives 786,432. localBytes only moves up, and
                                // lastActivityAt moves with it.
                                val flushed = queued - webSocket.queueSize()
                                if (flushed > localBytes.get()) {
                                    localBytes.set(flushed)
                                    lastActivityAt.set(now)
                                }
                                val elapsedUs = (now - startedAt) * 1_000L
                                // Local windowed rates are recorded for the fallback but never
                                // passed to onProgress.
                                appendWindowedRate(sampleWindow, elapsedUs, localBytes.get())?.let { rate ->
                                    binarySamples += TimedSpeedSample(elapsedUs, rate)
                                }
                                // Grow messages while the queue keeps draining
                                if (webSocket.queueSize() == 0L && message.size * 2 <= maxMessageSize) {
                                    message = ByteArray(message.size * 2).toByteString()
                                }
                            }
                        } catch (_: InterruptedException) {
                        } finally {
                            drainLatch.countDown()
                        }
                    }
                    // A daemon thread does not keep the process alive if the test is abandoned.
                    pumpThread.isDaemon = true
                    pumpThread.start()
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    try {
                        val tcpInfo = JSONObject(text).optJSONObject("TCPInfo") ?: return
                        val elapsedUs = tcpInfo.optLong("ElapsedTime", 0L)
                        val receivedBytes = tcpInfo.optLong("BytesReceived", 0L)
                        // Reports without a positive elapsed time and byte count are ignored.
                        if (elapsedUs <= 0L || receivedBytes <= 0L) return
                        serverElapsedUs.set(maxOf(serverElapsedUs.get(), elapsedUs))
                        serverReportedBytes.set(maxOf(serverReportedBytes.get(), receivedBytes))
                        appendWindowedRate(serverWindow, elapsedUs, receivedBytes)?.let { rate ->
                            timedSamples += TimedSpeedSample(elapsedUs, rate)
                        }
                        // Cumulative average, bytes × 8 / µs: 10,000,000 bytes at 4,000,000 µs
                        // give 20 Mbps. It drives progress, and the final value is recomputed
                        // after the wait.
                        finalServerMbps = receivedBytes * 8.0 / elapsedUs
                        // Progress fires only for a report with more bytes than the previous one,
                        // and only after the first second of server time.
                        if (receivedBytes > ackedBytes.getAndSet(receivedBytes) && elapsedUs >= PROGRESS_WINDOW_US) {
                            onProgress?.invoke(finalServerMbps)
                        }
                    } catch (_: Exception) {
                    }
                }

                // Stops the pump, fixes the active duration once, and answers the close.
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    serverClosing.set(true)
                    totalElapsedMs.compareAndSet(0L, System.currentTimeMillis() - startedAt)
                    webSocket.close(1000, null)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    serverClosing.set(true)
                    doneLatch.countDown()
                }

                // Both latches are released, so neither wait blocks until its timeout after a
                // failure.
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    serverClosing.set(true)
                    val code = response?.code
                    if (code == 401) { unauthorized.set(true); Log.w(TAG, "NDT7 upload websocket unauthorized: ${response?.message}") }
                    else if (code == 429) { rateLimited.set(true); Log.w(TAG, "NDT7 upload websocket rate-limited: ${response?.message}") }
                    else {
                        val summary = if (response != null) "HTTP ${response.code} ${response.message}" else "${t.javaClass.simpleName}: ${t.message}"
                        Log.w(TAG, "NDT7 upload websocket failure: $summary")
                    }
                    drainLatch.countDown()
                    doneLatch.countDown()
                }
            }
        )

        // On timeout, the pump is told to stop, and the socket is cancelled outright, without a
        // close frame.
        if (!doneLatch.await(UPLOAD_WAIT_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
            Log.i(TAG, "NDT7 upload: canceling websocket after timeout")
            closeRequested.set(true)
            ws.cancel()
        }
        // Give the pump thread a short grace period to finish before the client is torn down.
        drainLatch.await(UPLOAD_CLOSE_GRACE_MS, TimeUnit.MILLISECONDS)
        // Runs before the 429 and 401 throws, so the client and lease are released whatever the
        // outcome.
        cleanupClient(client, lease)
        if (bypassVpn) clearProcessNetworkBinding()
        if (rateLimited.get()) throw MlabRateLimitException("M-Lab upload rate-limit")
        if (unauthorized.get()) throw MlabUnauthorizedException("M-Lab upload unauthorized")

        val measuredElapsedUs = serverElapsedUs.get()
        val measuredBytes = serverReportedBytes.get()
        // Active time runs to the server-close moment, or else to the last flushed-byte update,
        // and is at least 1 ms. It is 0 when nothing was flushed.
        val activeElapsedMs = totalElapsedMs.get().takeIf { it > 0L }
            ?: if (localBytes.get() > 0L) {
                ((lastActivityAt.get().takeIf { it > 0L } ?: System.currentTimeMillis()) - startedAt).coerceAtLeast(1L)
            } else {
                0L
            }
        val completeServerSample = measuredElapsedUs >= COMPLETE_SERVER_SAMPLE_MIN_US && measuredBytes > 0L
        val hasFreshSample = activeElapsedMs > 0L && localBytes.get() > 0L
        val stableServerMbps = trimmedMean(timedSamples, UPLOAD_SAMPLE_WARMUP_US)
        val stableLocalMbps = trimmedMean(binarySamples, UPLOAD_SAMPLE_WARMUP_US)

        // Unlike runDownload, the trimmed mean of server windows ranks first. It is followed by
        // the server total, whether complete or not, then local windows, then flushed bytes over
        // active time.
        finalServerMbps = when {
            stableServerMbps > 0.0 -> stableServerMbps
            completeServerSample -> measuredBytes * 8.0 / measuredElapsedUs
            measuredBytes > 0L && measuredElapsedUs > 0L -> measuredBytes * 8.0 / measuredElapsedUs
            stableLocalMbps > 0.0 -> stableLocalMbps
            // For example, 10,000,000 bytes over 8,000 ms give 80,000,000 / 8,000 / 1,000 = 10
            // Mbps.
            hasFreshSample -> localBytes.get() * 8.0 / activeElapsedMs / 1_000.0
            else -> 0.0
        }

        // Any positive server total, complete or partial, is labeled SERVER_FINAL, and the
        // local-only path gives LOCAL_PROGRESS.
        val source = when {
            completeServerSample -> MeasurementSource.SERVER_FINAL
            measuredBytes > 0L && measuredElapsedUs > 0L -> MeasurementSource.SERVER_FINAL
            hasFreshSample && finalServerMbps > 0.0 -> MeasurementSource.LOCAL_PROGRESS
            else -> MeasurementSource.NONE
        }

        if (!completeServerSample && measuredElapsedUs > 0L && measuredBytes > 0L) {
            Log.w(
                TAG,
                "Ignoring partial NDT7 upload server sample: " +
                    "elapsedUs=$measuredElapsedUs bytes=$measuredBytes localBytes=${localBytes.get()}"
            )
        }
        Log.i(
            TAG,
            "NDT7 upload final: source=${source.name.lowercase()} " +
                    "serverElapsedUs=$measuredElapsedUs serverBytes=$measuredBytes " +
                    "localBytes=${localBytes.get()} activeElapsedMs=$activeElapsedMs " +
                    "stabilizedServerMbps=$stableServerMbps stabilizedLocalMbps=$stableLocalMbps " +
                    "resultMbps=$finalServerMbps"
        )

        return UploadResult(
            speedMbps = finalServerMbps,
            source = source,
            observedBytes = localBytes.get()
        )
    }

    /**
     * A save time of 0 or less, as from a missing file field, counts as stale, as does one more
     * than 12 h old. An entry saved 13 h before now is 46,800,000 ms old, which exceeds
     * 43,200,000.
     */
    private fun isLocateCacheStale(savedAtMs: Long, nowMs: Long): Boolean {
        return savedAtMs <= 0L || nowMs - savedAtMs > LOCATE_CACHE_TTL_MS
    }
}
