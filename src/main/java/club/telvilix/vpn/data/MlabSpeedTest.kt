/*
 * Measures M-Lab NDT7 download, upload, ping, jitter and loss over a direct path and over a VPN
 * path that reaches the server through a SOCKS proxy on loopback. `run` is the entry point. It
 * builds a locate plan, runs the VPN path first unless the mode is DirectOnly, then runs the
 * direct path unless the mode is VpnOnly, and merges both samples under one server label. Each
 * path takes a locate result and tries up to five candidate servers through runNdtPath. If that
 * pass yields nothing, it may fetch one fresh, uncached locate and try again. Every step blocks
 * the calling thread with sleeps, network calls and thread joins.
 */
package club.telvilix.vpn.data

import android.util.Log
import club.telvilix.vpn.ui.tr
import java.io.DataInputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.SocketException
import java.net.URI
import java.util.Collections
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * M-Lab NDT7 speed test (ping, download, upload) for the direct path and for the VPN path,
 * which goes through the local SOCKS5 speedtest proxy.
 */
object MlabSpeedTest {

    private const val TAG = "EZclubVPN"
    /**
     * Loopback port of the SOCKS proxy. It is used both by the readiness probe and by every
     * proxied locate and measurement.
     */
    private const val SPEEDTEST_SOCKS_PORT = 10809
    private const val SPEEDTEST_PROBE_PORT = 443

    /**
     * A value of -1 in pingMs, connectMs, jitterMs or lossPercent means the value was not
     * measured. A value of 0.0 in a speed means no usable throughput.
     */
    data class Sample(
        val pingMs: Long,
        val downloadMbps: Double,
        val uploadMbps: Double,
        val connectMs: Long = -1L,
        val jitterMs: Long = -1L,
        val lossPercent: Double = -1.0
    )

    /**
     * Holds one sample per path. A path the mode skipped stays null, and logResult prints fixed
     * placeholders for it.
     */
    data class Result(
        val server: String,
        val direct: Sample? = null,
        val vpn: Sample? = null
    )

    private const val INTER_STAGE_DELAY_MS = 1_000L
    private const val VPN_RETRY_DELAY_MS = 1_000L
    private const val UPLOAD_RETRY_DELAY_MS = 1_000L
    /**
     * With five attempts spaced by this delay, waitForSpeedtestProxyReady sleeps at most four
     * times, about 4 s, plus up to five probe timeouts.
     */
    private const val VPN_PROXY_READY_ATTEMPTS = 5
    private const val VPN_PROXY_READY_DELAY_MS = 1_000L
    /**
     * Only the first five candidates of a locate result are tried; any further entries are
     * ignored.
     */
    private const val MAX_SERVER_FALLBACKS = 5
    /**
     * The number of concurrent threads, and therefore WebSocket streams, used for each parallel
     * download or upload.
     */
    private const val VPN_PARALLEL_STREAMS = 8
    /**
     * This equals 1024 × 1024 bytes. A proxied download below this size counts as invalid when it
     * also has no server-final result and no pre-socket ping.
     */
    private const val VPN_PROXY_MIN_VALID_DOWNLOAD_BYTES = 1_048_576L
    private const val SPEEDTEST_PROBE_DOMAIN = "locate.measurementlab.net"

    /**
     * Compare runs both paths against one shared locate. VpnOnly and DirectOnly run a single path.
     */
    enum class Mode {
        Compare,
        VpnOnly,
        DirectOnly
    }

    enum class Stage {
        Locating,
        Downloading,
        Uploading,
        Done
    }

    enum class Path {
        VPN,
        DIRECT
    }

    /**
     * Emitted from whichever thread is measuring, including the eight parallel worker threads. The
     * optional fields are filled only at the stages that know them.
     */
    data class Progress(
        val path: Path,
        val stage: Stage,
        val server: String? = null,
        val speedMbps: Double? = null,
        val pingMs: Long? = null,
        val jitterMs: Long? = null,
        val lossPercent: Double? = null
    )

    /**
     * Carries the server label actually measured, which can differ from the locate's primary
     * server after a candidate fallback.
     */
    private data class PathResult(
        val sample: Sample,
        val server: String
    )

    private data class NaturalLocation(
        val country: String,
        val city: String?
    )

    /**
     * Builds a new SOCKS proxy descriptor on each call. All of them point at the same loopback
     * port.
     */
    private fun speedtestProxy(): Proxy =
        Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", SPEEDTEST_SOCKS_PORT))

    /** Probes the local SOCKS5 proxy with a CONNECT to the M-Lab locate host. */
    fun isSpeedtestProxyReady(timeoutMs: Int = 1_500): Boolean {
        return try {
            Socket().use { socket ->
                socket.tcpNoDelay = true
                // The connect timeout covers only the TCP connect. The soTimeout set next limits
                // each blocking read that follows.
                socket.connect(InetSocketAddress("127.0.0.1", SPEEDTEST_SOCKS_PORT), timeoutMs)
                socket.soTimeout = timeoutMs
                val input = DataInputStream(socket.getInputStream())
                val output = socket.getOutputStream()
                // SOCKS5 greeting: version 5, one method offered, and that method is "no
                // authentication".
                output.write(byteArrayOf(0x05, 0x01, 0x00))
                output.flush()
                val method = ByteArray(2)
                input.readFully(method)
                // The proxy must answer with version 5 and accept the no-authentication method;
                // any other choice ends the probe as not ready.
                if (method[0].toInt() != 0x05 || method[1].toInt() != 0x00) return false
                val host = SPEEDTEST_PROBE_DOMAIN.toByteArray(Charsets.US_ASCII)
                // SOCKS5 CONNECT with the domain-name address type. A single length byte precedes
                // the host, so the host must fit in 255 bytes. It ends with port 443 in big-endian
                // order.
                output.write(
                    byteArrayOf(0x05, 0x01, 0x00, 0x03, host.size.toByte()) +
                        host +
                        byteArrayOf(0x01, 0xBB.toByte())
                )
                output.flush()
                val reply = ByteArray(4)
                input.readFully(reply)
                // A non-zero status byte means the proxy could not reach the probe host, so the
                // tunnel counts as not ready even though the proxy is listening.
                if (reply[1].toInt() != 0x00) return false
                // Reads past the bound address so the whole reply is consumed. IPv4 is 4 address
                // bytes plus 2 port bytes, a domain is a length byte plus that many bytes plus 2,
                // and IPv6 is 16 plus 2.
                when (reply[3].toInt() and 0xFF) {
                    0x01 -> input.skipBytes(6)
                    0x03 -> {
                        val len = input.readUnsignedByte()
                        input.skipBytes(len + 2)
                    }
                    0x04 -> input.skipBytes(18)
                    else -> return false
                }
                // True only after the full greeting and CONNECT exchange succeeded. A refused
                // connect, a timeout or an early end of stream all reach the catch and give false.
                true
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * The override always wins. DirectOnly locates without a proxy. Every other mode first waits
     * for the proxy and then locates through it. The wait's result is not checked, so the proxied
     * locate is attempted even after every probe failed.
     */
    fun resolveLocate(
        mode: Mode,
        locateOverride: Ndt7Client.LocateResult? = null
    ): Ndt7Client.LocateResult? = when {
        locateOverride != null -> locateOverride
        mode == Mode.DirectOnly -> Ndt7Client.locate(null, true)
        else -> {
            waitForSpeedtestProxyReady()
            Ndt7Client.locate(speedtestProxy())
        }
    }

    /**
     * Each probe may take up to 3 s. There is no sleep after the final failed attempt. The method
     * returns as soon as one probe succeeds.
     */
    private fun waitForSpeedtestProxyReady(): Boolean {
        var attempt = 0
        while (attempt < VPN_PROXY_READY_ATTEMPTS) {
            if (isSpeedtestProxyReady(3_000)) return true
            attempt += 1
            if (attempt < VPN_PROXY_READY_ATTEMPTS) {
                Thread.sleep(VPN_PROXY_READY_DELAY_MS)
            }
        }
        return false
    }

    /**
     * A getter rather than a stored value, so the message is produced anew each time a rate-limit
     * error is thrown.
     */
    private val rateLimitErrorMessage: String
        get() = tr(
            "M-Lab rate limit — try again later",
            "M-Lab rate-limit — попробуйте позже",
            "M-Lab 速率限制 — 请稍后重试"
        )

    /**
     * Returns the lowercased host of the first candidate's download URL. It returns null when
     * there is no locate, no candidate, or the URL does not parse.
     */
    private fun primaryHost(locate: Ndt7Client.LocateResult?): String? {
        val endpoint = locate?.allCandidates()?.firstOrNull() ?: return null
        return runCatching { URI(endpoint.downloadUrl).host?.lowercase() }.getOrNull()
    }

    private fun preferHost(
        locate: Ndt7Client.LocateResult,
        host: String
    ): Ndt7Client.LocateResult {
        // sortedByDescending is stable and true sorts above false, so matching endpoints move to
        // the front and the rest keep their order. For example, with hosts [a, b, c] and host "b",
        // the result is [b, a, c]. An empty candidate list makes first() throw.
        val candidates = locate.allCandidates().sortedByDescending { endpoint ->
            runCatching { URI(endpoint.downloadUrl).host?.lowercase() }.getOrNull() == host
        }
        val primary = candidates.first()
        // Copies the new head endpoint into the top-level URLs and server so they stay consistent
        // with candidates[0].
        return locate.copy(
            downloadUrl = primary.downloadUrl,
            uploadUrl = primary.uploadUrl,
            server = primary.server,
            candidates = candidates
        )
    }

    private fun findSharedHost(
        directLocate: Ndt7Client.LocateResult?,
        vpnLocate: Ndt7Client.LocateResult?
    ): String? {
        // Hosts that fail to parse are dropped. The direct hosts become a set because only
        // membership is needed.
        val direct = directLocate?.allCandidates()?.mapNotNull { endpoint ->
            runCatching { URI(endpoint.downloadUrl).host?.lowercase() }.getOrNull()
        }?.toSet()
            ?: emptySet()
        if (direct.isEmpty()) return null
        val vpn = vpnLocate?.allCandidates()?.mapNotNull { endpoint ->
            runCatching { URI(endpoint.downloadUrl).host?.lowercase() }.getOrNull()
        }
            ?: return null
        // The VPN list's order decides the pick. For example, with VPN hosts [x, y] and direct
        // hosts {y, x}, the result is x. It returns null when the two have no host in common.
        return vpn.firstOrNull { it in direct }
    }

    private fun extractNaturalLocation(locate: Ndt7Client.LocateResult?): NaturalLocation? {
        // The country code is trimmed and uppercased with Locale.ROOT so the result does not
        // depend on the device locale. A blank or missing country yields null for the whole
        // location.
        val country = locate?.country?.trim()?.uppercase(Locale.ROOT)?.takeIf { it.isNotEmpty() }
            ?: return null
        val city = locate.city?.trim()?.takeIf { it.isNotEmpty() }
        return NaturalLocation(country = country, city = city)
    }

    private fun fetchNaturalLocationFromIpInfo(): NaturalLocation? {
        // A short-lived client with tight timeouts. The finally block tears it down on every exit,
        // including an early return from inside the loop.
        val http = OkHttpClient.Builder()
            .connectTimeout(5L, TimeUnit.SECONDS)
            .readTimeout(5L, TimeUnit.SECONDS)
            .callTimeout(6L, TimeUnit.SECONDS)
            .build()
        try {
            val urls = listOf(
                "https://ipinfo.io/lite/me",
                "https://ipinfo.io/json"
            )
            // The two ipinfo endpoints are tried in order. The first one that yields a usable
            // country wins, and any exception on one just moves on to the next.
            for (url in urls) {
                val location = runCatching {
                    http.newCall(Request.Builder().url(url).get().build())
                        .execute()
                        .use { response ->
                            if (!response.isSuccessful) return@use null
                            val json = JSONObject(response.body?.string().orEmpty())
                            // optString returns an empty string for a missing key, so a response
                            // without country_code falls back to the country field.
                            val country = json.optString("country_code").ifBlank {
                                json.optString("country")
                            }.trim().uppercase(Locale.ROOT)
                            // Codes shorter than two characters, including an empty string when
                            // both fields are missing, count as no answer.
                            if (country.length < 2) return@use null
                            val city = json.optString("city")
                                .trim()
                                .takeIf { it.isNotEmpty() }
                            NaturalLocation(country = country, city = city)
                        }
                }.getOrNull()
                if (location != null) return location
            }
        } finally {
            // Cancels pending calls, stops the dispatcher's threads and closes pooled connections
            // so nothing from this one-off client remains.
            http.dispatcher.cancelAll()
            http.dispatcher.executorService.shutdown()
            http.connectionPool.evictAll()
        }
        return null
    }

    /**
     * Holds the locate result to use for each path. A null entry makes that path resolve its own
     * locate later.
     */
    private data class LocatePlan(
        val vpnLocate: Ndt7Client.LocateResult? = null,
        val directLocate: Ndt7Client.LocateResult? = null
    )

    private fun prepareLocatePlan(
        mode: Mode,
        locateOverride: Ndt7Client.LocateResult?
    ): LocatePlan {
        /**
         * With an override, no network call happens here. The override goes to whichever path or
         * paths the mode runs.
         */
        if (locateOverride != null) {
            return when (mode) {
                Mode.DirectOnly -> LocatePlan(directLocate = locateOverride)
                Mode.VpnOnly -> LocatePlan(vpnLocate = locateOverride)
                Mode.Compare -> LocatePlan(
                    vpnLocate = locateOverride,
                    directLocate = locateOverride
                )
            }
        }

        /**
         * needDirectLocate is true for VpnOnly and Compare. needVpnLocate is true for DirectOnly
         * and Compare.
         */
        val needDirectLocate = mode != Mode.DirectOnly
        val needVpnLocate = mode != Mode.VpnOnly
        var directLocate = Ndt7Client.cachedLocate()
        /**
         * This condition holds for every mode: DirectOnly through needVpnLocate, the other two
         * explicitly. A fresh locate without a proxy is therefore always attempted, and a failure
         * is logged and becomes null.
         */
        val directFromProtectedLocate = if (needVpnLocate || mode == Mode.Compare || mode == Mode.VpnOnly) {
            runCatching { Ndt7Client.locate(null, true) }
                .onFailure { error ->
                    Log.w(
                        TAG,
                        "Direct locate prefetch failed: ${error.javaClass.simpleName}: ${error.message}"
                    )
                }
                .getOrNull()
        } else {
            null
        }
        if (mode == Mode.Compare) {
            // Compare prefers the fresh locate over the cached one and gives the same result to
            // both paths, so VPN and direct measure the same server list. If both are null, an
            // empty plan makes each path locate on its own.
            directLocate = directFromProtectedLocate ?: directLocate
            directLocate?.let { return LocatePlan(vpnLocate = it, directLocate = it) }
            return LocatePlan()
        }
        if (!needDirectLocate) {
            // Only DirectOnly reaches this line. It gets the fresh locate, or null if that failed.
            return LocatePlan(directLocate = directFromProtectedLocate)
        }
        /**
         * Only VpnOnly gets this far. It uses the cached locate and falls back to the fresh one.
         */
        if (directLocate == null) {
            directLocate = directFromProtectedLocate
        }
        if (directLocate == null && mode != Mode.VpnOnly) {
            directLocate = runCatching { Ndt7Client.locate(null, true) }
                .onFailure { error ->
                    Log.w(
                        TAG,
                        "VPN locate (direct) failed: ${error.javaClass.simpleName}: ${error.message}"
                    )
                }
                .getOrNull()
        }
        /**
         * For VpnOnly, needVpnLocate is false, so the plan carries only vpnLocate.
         */
        return LocatePlan(
            vpnLocate = directLocate,
            directLocate = if (needVpnLocate) directFromProtectedLocate else null
        )
    }

    private fun combineSource(
        sources: List<Ndt7Client.MeasurementSource>
    ): Ndt7Client.MeasurementSource {
        // Every entry being SERVER_FINAL gives SERVER_FINAL. Any final or local entry gives
        // LOCAL_PROGRESS; for example, [SERVER_FINAL, NONE] gives LOCAL_PROGRESS. An empty list,
        // or one with only NONE, gives NONE.
        return when {
            sources.isNotEmpty() &&
                sources.all { it == Ndt7Client.MeasurementSource.SERVER_FINAL } ->
                Ndt7Client.MeasurementSource.SERVER_FINAL
            sources.any {
                it == Ndt7Client.MeasurementSource.LOCAL_PROGRESS ||
                    it == Ndt7Client.MeasurementSource.SERVER_FINAL
            } -> Ndt7Client.MeasurementSource.LOCAL_PROGRESS
            else -> Ndt7Client.MeasurementSource.NONE
        }
    }

    /**
     * Starts eight download streams to the same URL and blocks until all of them finish. Each
     * failure is kept, and streams that succeed still produce a result. The progress callback runs
     * on the worker threads, possibly at the same time on several of them.
     */
    private fun runParallelVpnDownload(
        downloadUrl: String,
        proxy: Proxy?,
        bypassVpn: Boolean,
        path: Path,
        serverLabel: String,
        onProgress: ((Progress) -> Unit)?
    ): Ndt7Client.SpeedResult {
        Log.i(
            TAG,
            "NDT7 parallel VPN download: streams=$VPN_PARALLEL_STREAMS server=$serverLabel"
        )
        val results = Collections.synchronizedList(mutableListOf<Ndt7Client.SpeedResult>())
        val failures = Collections.synchronizedList(mutableListOf<Exception>())
        // Keeps each stream's latest non-zero speed by index. Progress reports the sum of these,
        // so the figure rises as streams ramp up.
        val speeds = DoubleArray(VPN_PARALLEL_STREAMS)
        val start = System.currentTimeMillis()

        val threads = (0 until VPN_PARALLEL_STREAMS).map { streamIndex ->
            thread(name = "ez-ndt7-dl-$streamIndex") {
                try {
                    val result = Ndt7Client.runDownload(
                        downloadUrl,
                        proxy,
                        bypassVpn = bypassVpn,
                    ) { speed ->
                        if (speed != null && speed > 0.0) {
                            speeds[streamIndex] = speed
                            val aggregate = speeds.sum()
                            Log.d(
                                TAG,
                                "NDT7_DL_PROGRESS: path=$path stream=$streamIndex speed=$speed aggregate=$aggregate"
                            )
                            onProgress?.invoke(
                                Progress(
                                    path = path,
                                    stage = Stage.Downloading,
                                    server = serverLabel,
                                    speedMbps = aggregate
                                )
                            )
                        }
                    }
                    results.add(result)
                } catch (error: Exception) {
                    failures.add(error)
                }
            }
        }
        // Every thread must finish before the shared lists are read. Otherwise the byte total and
        // the result count would be incomplete.
        threads.forEach { it.join() }

        if (results.isEmpty()) {
            // An exception is thrown only when no stream produced a result. The first recorded
            // failure is rethrown as is.
            throw failures.firstOrNull() ?: IllegalStateException("NDT7 parallel VPN download failed")
        }

        val observedBytes = results.sumOf { it.observedBytes }
        val elapsedSec = ((System.currentTimeMillis() - start).coerceAtLeast(1L) / 1000.0)
        // The final speed comes from total bytes over wall time, not from per-stream speeds. For
        // example, 50,000,000 bytes over 10 s gives 50e6 × 8 / 10 / 1e6 = 40 Mbps. The 1 ms floor
        // prevents division by zero.
        val speedMbps = observedBytes * 8.0 / elapsedSec / 1_000_000.0
        val source = combineSource(results.map { it.source })
        Log.i(
            TAG,
            "NDT7 parallel VPN download final: streams=${results.size}/$VPN_PARALLEL_STREAMS " +
                "source=${source.name.lowercase()} bytes=$observedBytes resultMbps=$speedMbps"
        )
        // Ping is the lowest valid value across streams. Jitter and loss are averaged over valid
        // values. Each becomes -1 when no stream reported one.
        return Ndt7Client.SpeedResult(
            speedMbps = speedMbps,
            pingMs = results.map { it.pingMs }.filter { it >= 0 }.minOrNull()
                ?: -1L,
            jitterMs = results.map { it.jitterMs }.filter { it >= 0 }
                .let { if (it.isEmpty()) -1L else it.average().toLong() },
            lossPercent = results.map { it.lossPercent }.filter { it >= 0.0 }
                .let { if (it.isEmpty()) -1.0 else it.average() },
            source = source,
            observedBytes = observedBytes
        )
    }

    /**
     * Starts eight upload streams the same way as the parallel download and joins them all before
     * combining results.
     */
    private fun runParallelVpnUpload(
        uploadUrl: String,
        proxy: Proxy?,
        bypassVpn: Boolean,
        path: Path,
        serverLabel: String,
        onProgress: ((Progress) -> Unit)?
    ): Ndt7Client.UploadResult {
        Log.i(
            TAG,
            "NDT7 parallel VPN upload: streams=$VPN_PARALLEL_STREAMS server=$serverLabel"
        )
        val results = Collections.synchronizedList(mutableListOf<Ndt7Client.UploadResult>())
        val failures = Collections.synchronizedList(mutableListOf<Exception>())
        val speeds = DoubleArray(VPN_PARALLEL_STREAMS)

        val threads = (0 until VPN_PARALLEL_STREAMS).map { streamIndex ->
            thread(name = "ez-ndt7-ul-$streamIndex") {
                try {
                    val result = Ndt7Client.runUpload(
                        uploadUrl,
                        proxy,
                        bypassVpn = bypassVpn,
                    ) { speed ->
                        if (speed != null && speed > 0.0) {
                            speeds[streamIndex] = speed
                            val aggregate = speeds.sum()
                            Log.d(
                                TAG,
                                "NDT7_UL_PROGRESS: path=$path stream=$streamIndex speed=$speed aggregate=$aggregate"
                            )
                            onProgress?.invoke(
                                Progress(
                                    path = path,
                                    stage = Stage.Uploading,
                                    server = serverLabel,
                                    speedMbps = aggregate
                                )
                            )
                        }
                    }
                    results.add(result)
                } catch (error: Exception) {
                    failures.add(error)
                }
            }
        }
        threads.forEach { it.join() }

        if (results.isEmpty()) {
            throw failures.firstOrNull() ?: IllegalStateException("NDT7 parallel VPN upload failed")
        }

        // Only streams with a server-final result contribute speed. For example, final results of
        // 10 and 12 Mbps plus one local-only stream give 22 Mbps with source SERVER_FINAL. If no
        // stream is final, the speed is 0.0 even though bytes were sent.
        val finalResults = results.filter {
            it.source == Ndt7Client.MeasurementSource.SERVER_FINAL
        }
        val aggregateFinal = finalResults.sumOf { it.speedMbps }
        val observedBytes = results.sumOf { it.observedBytes }
        val source = when {
            finalResults.isNotEmpty() -> Ndt7Client.MeasurementSource.SERVER_FINAL
            else -> combineSource(results.map { it.source })
        }
        Log.i(
            TAG,
            "NDT7 parallel VPN upload final: streams=${finalResults.size}/${results.size} " +
                "source=${source.name.lowercase()} bytes=$observedBytes resultMbps=$aggregateFinal"
        )
        return Ndt7Client.UploadResult(
            speedMbps = aggregateFinal,
            source = source,
            observedBytes = observedBytes
        )
    }

    /**
     * Blocks until every selected path finishes. The first path error is logged and rethrown, so a
     * failed VPN path in Compare mode means the direct path never runs.
     */
    fun run(
        mode: Mode,
        locateOverride: Ndt7Client.LocateResult? = null,
        vpnTransport: String? = null,
        onProgress: ((Progress) -> Unit)? = null
    ): Result {
        val plan = prepareLocatePlan(mode, locateOverride)
        // Used only for the first Locating progress event. The paths emit their own events
        // afterwards.
        val activePath = if (mode == Mode.DirectOnly) Path.DIRECT else Path.VPN

        onProgress?.invoke(
            Progress(
                path = activePath,
                stage = Stage.Locating,
                server = when (activePath) {
                    Path.VPN -> plan.vpnLocate?.server
                    Path.DIRECT -> plan.directLocate?.server
                } ?: locateOverride?.server?.ifBlank { "M-Lab" }
            )
        )

        var vpnResult: PathResult? = null
        var directResult: PathResult? = null

        // Only Compare shares one locate between both paths. For the other modes, each path takes
        // its own locate from the plan.
        val activeDirectLocate = if (mode == Mode.Compare) {
            plan.directLocate ?: plan.vpnLocate
        } else {
            null
        }

        if (mode != Mode.DirectOnly) {
            try {
                // Runs inside runVpnPath so that an empty VPN sample gets one more attempt once
                // the proxy answers again.
                vpnResult = runVpnPath {
                    runPathWithRateLimitRetry(
                        locateOverride = locateOverride,
                        onProgress = onProgress,
                        path = Path.VPN,
                        proxy = speedtestProxy(),
                        bypassVpn = false,
                        protectedLocate = activeDirectLocate ?: plan.vpnLocate
                    )
                }
            } catch (error: Exception) {
                Log.w(TAG, "M-Lab VPN failed (${error.javaClass.simpleName}: ${error.message})")
                throw error
            }
        }

        if (mode != Mode.VpnOnly) {
            try {
                // The direct path uses no proxy and passes bypassVpn = true, which is handed on to
                // every Ndt7Client call.
                directResult = runPathWithRateLimitRetry(
                    locateOverride = locateOverride,
                    onProgress = onProgress,
                    path = Path.DIRECT,
                    proxy = null,
                    bypassVpn = true,
                    protectedLocate = activeDirectLocate ?: plan.directLocate
                )
            } catch (error: Exception) {
                Log.w(TAG, "M-Lab Direct failed (${error.javaClass.simpleName}: ${error.message})")
                throw error
            }
        }
        // The label is built from the servers each path actually measured, not from the planned
        // locate.
        val server = composeServerLabel(
            locate = locateOverride,
            vpnResult = vpnResult,
            directResult = directResult
        )

        val result = Result(
            server = server,
            vpn = vpnResult?.sample,
            direct = directResult?.sample
        )

        logResult(mode, "ndt7", result)
        return result
    }

    /**
     * True only when ping, download and upload all came back empty. Any single measured value
     * keeps the sample.
     */
    private fun shouldRetryVpnSample(sample: Sample): Boolean =
        sample.pingMs < 0 && sample.downloadMbps <= 0.0 && sample.uploadMbps <= 0.0

    /**
     * Retries the VPN path once: after a 1 s pause, and only if the proxy answers a 3 s probe. The
     * second sample is returned only when it measured something; otherwise the first one is kept.
     */
    private fun runVpnPath(block: () -> PathResult): PathResult {
        val first = block()
        if (!shouldRetryVpnSample(first.sample)) return first

        Thread.sleep(VPN_RETRY_DELAY_MS)
        if (!isSpeedtestProxyReady(3_000)) return first

        val second = block()
        if (!shouldRetryVpnSample(second.sample)) return second
        return first
    }

    private fun locateForPath(
        path: Path,
        locateOverride: Ndt7Client.LocateResult? = null,
        useCache: Boolean = true
    ): Ndt7Client.LocateResult {
        // An override is returned as is, with no network access.
        locateOverride?.let { return it }
        try {
            // A non-null result from the locate without a proxy ends the method. A null result
            // falls through to the proxied attempt on the VPN path.
            Ndt7Client.locate(null, true, preferCache = useCache)?.let { return it }
        } catch (error: Exception) {
            // For the direct path, or when the proxy never becomes ready, the original error
            // propagates. Otherwise the VPN path goes on to retry through the proxy.
            if (path != Path.VPN || !waitForSpeedtestProxyReady()) {
                throw error
            }
            Log.w(
                TAG,
                "Direct M-Lab locate failed on $path, retrying via VPN proxy: " +
                    "${error.javaClass.simpleName}: ${error.message}"
            )
        }
        if (path == Path.VPN && waitForSpeedtestProxyReady()) {
            // The proxied locate is tried only on the VPN path and only once the proxy answers.
            Ndt7Client.locate(speedtestProxy(), preferCache = useCache)?.let { return it }
        }
        // Throws IllegalStateException when no locate source produced a result.
        error("M-Lab locate unavailable")
    }

    private fun runNdtPath(
        onProgress: ((Progress) -> Unit)?,
        path: Path,
        proxy: Proxy?,
        bypassVpn: Boolean,
        locate: Ndt7Client.LocateEndpoint
    ): PathResult {
        val serverLabel = locate.server.takeIf { it.isNotBlank() } ?: "M-Lab"

        // A quality measurement before the test runs only for the unproxied path. The proxied path
        // gets -1 placeholders, which later count toward the stale-download check.
        val preSocket = if (proxy == null) {
            Ndt7Client.measureQuality(
                locate.downloadUrl,
                proxy = null,
                bypassVpn = bypassVpn
            )
        } else {
            Ndt7Client.QualityResult(-1L, -1L, -1.0)
        }

        onProgress?.invoke(
            Progress(
                path = path,
                stage = Stage.Downloading,
                server = serverLabel
            )
        )

        // True for the DIRECT path, and for the VPN path without bypass. Both calls from run meet
        // this, so they always take the parallel branch.
        val downloadParallel = (path == Path.VPN && !bypassVpn) || (path == Path.DIRECT)
        val download = if (downloadParallel) {
            runParallelVpnDownload(
                downloadUrl = locate.downloadUrl,
                proxy = proxy,
                bypassVpn = bypassVpn,
                path = path,
                serverLabel = serverLabel,
                onProgress = onProgress,
            )
        } else {
            Ndt7Client.runDownload(
                wssUrl = locate.downloadUrl,
                proxy = proxy,
                bypassVpn = bypassVpn,
            ) { speed ->
                Log.d(TAG, "NDT7_DL_PROGRESS: path=$path speed=$speed")
                onProgress?.invoke(
                    Progress(
                        path = path,
                        stage = Stage.Downloading,
                        server = serverLabel,
                        speedMbps = speed
                    )
                )
            }
        }

        // A proxied download counts as invalid when all three hold: no server-final result, no
        // pre-socket ping, and under 1 MiB observed. All four of its measured fields are then
        // reset.
        val staleDownload = proxy != null &&
            download.source != Ndt7Client.MeasurementSource.SERVER_FINAL &&
            preSocket.pingMs < 0 &&
            download.observedBytes < VPN_PROXY_MIN_VALID_DOWNLOAD_BYTES
        if (staleDownload) {
            Log.w(
                TAG,
                "Discarding invalid VPN download sample for $serverLabel: " +
                    "source=${download.source} bytes=${download.observedBytes}"
            )
        }

        val downloadMbps = if (staleDownload) 0.0 else download.speedMbps
        // Ping prefers the download's own measurement. For the unproxied path it falls back to the
        // pre-socket ping.
        val pingMs = if (staleDownload) {
            -1L
        } else if (download.pingMs >= 0) {
            download.pingMs
        } else if (proxy == null && preSocket.pingMs >= 0) {
            preSocket.pingMs
        } else {
            -1L
        }
        // connectMs reverses that priority: the pre-socket ping first, then the download ping. For
        // example, a pre-socket value of 30 and a download value of 45 give ping 45 and connectMs
        // 30.
        val connectMs = if (staleDownload) {
            -1L
        } else if (proxy == null && preSocket.pingMs >= 0) {
            preSocket.pingMs
        } else if (download.pingMs >= 0) {
            download.pingMs
        } else {
            -1L
        }

        // Announces the upload stage with the download's ping, jitter and loss, before any upload
        // speed is known.
        onProgress?.invoke(
            Progress(
                path = path,
                stage = Stage.Uploading,
                server = serverLabel,
                speedMbps = null,
                pingMs = pingMs,
                jitterMs = download.jitterMs.takeIf { it >= 0 },
                lossPercent = download.lossPercent.takeIf { it >= 0 }
            )
        )

        // Puts a fixed 1 s pause between the download and upload stages.
        Thread.sleep(INTER_STAGE_DELAY_MS)

        val uploadParallel = (path == Path.VPN && !bypassVpn) || (path == Path.DIRECT)
        val upload = if (uploadParallel) {
            runParallelVpnUpload(
                uploadUrl = locate.uploadUrl,
                proxy = proxy,
                bypassVpn = bypassVpn,
                path = path,
                serverLabel = serverLabel,
                onProgress = onProgress,
            )
        } else {
            Ndt7Client.runUpload(
                wssUrl = locate.uploadUrl,
                proxy = proxy,
                bypassVpn = bypassVpn,
            ) { speed ->
                onProgress?.invoke(
                    Progress(
                        path = path,
                        stage = Stage.Uploading,
                        server = serverLabel,
                        speedMbps = speed,
                        pingMs = pingMs
                    )
                )
            }
        }
        // One retry, as a single stream rather than parallel, is made only for a proxied upload
        // that returned exactly 0.0 after a download that worked. If the retry also gets nothing,
        // the original result is kept.
        val finalUpload = if (upload.speedMbps == 0.0 && proxy != null && downloadMbps > 0.0) {
            Log.w(TAG, "Upload returned 0 through proxy, retrying after delay")
            Thread.sleep(UPLOAD_RETRY_DELAY_MS)
            val retryUpload = Ndt7Client.runUpload(
                wssUrl = locate.uploadUrl,
                proxy = proxy,
                bypassVpn = bypassVpn,
            ) { speed ->
                onProgress?.invoke(
                    Progress(
                        path = path,
                        stage = Stage.Uploading,
                        server = serverLabel,
                        speedMbps = speed,
                        pingMs = pingMs,
                        jitterMs = download.jitterMs.takeIf { it >= 0 },
                        lossPercent = download.lossPercent.takeIf { it >= 0 }
                    )
                )
            }
            if (retryUpload.speedMbps > 0.0) retryUpload else upload
        } else {
            upload
        }

        // The upload is discarded only when the download was already judged invalid and the upload
        // also lacks a server-final result.
        val uploadMbps = if (staleDownload &&
            proxy != null &&
            finalUpload.source != Ndt7Client.MeasurementSource.SERVER_FINAL
        ) {
            Log.w(
                TAG,
                "Discarding invalid VPN upload sample for $serverLabel: " +
                    "source=${finalUpload.source} bytes=${finalUpload.observedBytes}"
            )
            0.0
        } else {
            finalUpload.speedMbps
        }

        val sample = Sample(
            pingMs = pingMs,
            downloadMbps = downloadMbps,
            uploadMbps = uploadMbps,
            connectMs = connectMs,
            jitterMs = if (staleDownload) -1L else download.jitterMs,
            lossPercent = if (staleDownload) -1.0 else download.lossPercent
        )

        onProgress?.invoke(
            Progress(
                path = path,
                stage = Stage.Done,
                server = serverLabel,
                speedMbps = null,
                pingMs = sample.pingMs,
                jitterMs = sample.jitterMs.takeIf { it >= 0 },
                lossPercent = sample.lossPercent.takeIf { it >= 0 }
            )
        )

        return PathResult(sample = sample, server = serverLabel)
    }

    /**
     * With maxLocateAttempts at 1, the loop runs once, so a rate-limit error turns straight into
     * IllegalStateException with the localized message. Other exceptions propagate unchanged.
     * locateOverride only feeds the progress label here and is not passed to locateForPath.
     */
    private fun resolveLocateWithRateLimitRetry(
        onProgress: ((Progress) -> Unit)?,
        locateOverride: Ndt7Client.LocateResult?,
        path: Path,
        protectedLocate: Ndt7Client.LocateResult? = null,
        useCache: Boolean = true
    ): Ndt7Client.LocateResult {
        val maxLocateAttempts = 1
        var lastRateLimit: Ndt7Client.MlabRateLimitException? = null

        for (locateAttempt in 1..maxLocateAttempts) {
            try {
                // A protected locate is returned without any network call.
                val locate = if (protectedLocate != null) {
                    onProgress?.invoke(
                        Progress(
                            path = path,
                            stage = Stage.Locating,
                            server = protectedLocate.server?.ifBlank { "M-Lab" }
                        )
                    )
                    protectedLocate
                } else {
                    onProgress?.invoke(
                        Progress(
                            path = path,
                            stage = Stage.Locating,
                            server = locateOverride?.server?.ifBlank { "M-Lab" }
                        )
                    )
                    locateForPath(path, useCache = useCache)
                }
                return locate
            } catch (error: Ndt7Client.MlabRateLimitException) {
                lastRateLimit = error
                Log.w(TAG, "M-Lab locate 429 on $path locateAttempt=$locateAttempt/$maxLocateAttempts")
            }
        }

        throw IllegalStateException(
            rateLimitErrorMessage,
            lastRateLimit
        )
    }

    /**
     * Tries the candidates in order and returns the first usable sample. A rate-limit, socket or
     * I/O error moves on to the next candidate. A 401 invalidates the cached locate and stops the
     * loop. Any other exception type propagates immediately.
     */
    private fun tryLocateCandidates(
        path: Path,
        proxy: Proxy?,
        bypassVpn: Boolean,
        onProgress: ((Progress) -> Unit)?,
        locate: Ndt7Client.LocateResult,
        allowDirectFallback: Boolean
    ): PathResult? {
        var lastRateLimit: Ndt7Client.MlabRateLimitException? = null
        var lastUnauthorized: Ndt7Client.MlabUnauthorizedException? = null
        var lastFailure: Exception? = null
        var lastZeroResult: PathResult? = null
        val candidates = locate.allCandidates().take(MAX_SERVER_FALLBACKS)

        for ((index, endpoint) in candidates.withIndex()) {
            try {
                val result = runNdtPath(
                    onProgress = onProgress,
                    path = path,
                    proxy = proxy,
                    bypassVpn = bypassVpn,
                    locate = endpoint
                )
                // On the proxied VPN path, any zero download moves on to the next candidate. The
                // last candidate's result is returned whatever it holds.
                if (path == Path.VPN &&
                    proxy != null &&
                    result.sample.downloadMbps <= 0.0 &&
                    index < candidates.lastIndex
                ) {
                    Log.w(
                        TAG,
                        "M-Lab VPN download zero on $path server=${endpoint.server}, " +
                            "trying next candidate (${index + 1}/${candidates.size})"
                    )
                    lastZeroResult = result
                    continue
                }
                // On other paths, a candidate is skipped only when ping, download and upload are
                // all empty.
                if (result.sample.downloadMbps <= 0.0 &&
                    result.sample.uploadMbps <= 0.0 &&
                    result.sample.pingMs < 0 &&
                    index < candidates.lastIndex
                ) {
                    Log.w(
                        TAG,
                        "M-Lab zero result on $path server=${endpoint.server}, " +
                            "trying next candidate (${index + 1}/${candidates.size})"
                    )
                    lastZeroResult = result
                    continue
                }
                return result
            } catch (error: Ndt7Client.MlabRateLimitException) {
                lastRateLimit = error
                Log.w(
                    TAG,
                    "M-Lab 429 on $path server=${endpoint.server} " +
                        "serverAttempt=${index + 1}/${candidates.size}"
                )
            } catch (error: Ndt7Client.MlabUnauthorizedException) {
                lastUnauthorized = error
                Ndt7Client.invalidateLocate("401 on $path server=${endpoint.server}")
                Log.w(
                    TAG,
                    "M-Lab unauthorized on $path server=${endpoint.server} " +
                        "serverAttempt=${index + 1}/${candidates.size}, refreshing locate"
                )
                break
            } catch (error: SocketException) {
                lastFailure = error
                Log.w(
                    TAG,
                    "M-Lab connection failed on $path server=${endpoint.server} " +
                        "serverAttempt=${index + 1}/${candidates.size}: ${error.message}"
                )
            } catch (error: IOException) {
                lastFailure = error
                Log.w(
                    TAG,
                    "M-Lab IO error on $path server=${endpoint.server} " +
                        "serverAttempt=${index + 1}/${candidates.size}: ${error.message}"
                )
            }
        }

        // Unauthorized takes priority. On the first pass, when allowDirectFallback is false, null
        // is returned so the caller can fetch a new locate. On the refreshed pass it throws.
        if (lastUnauthorized != null) {
            if (allowDirectFallback) {
                throw IllegalStateException(
                    "M-Lab authorization failed",
                    lastUnauthorized
                )
            }
            return null
        }
        // A zero result is kept only on the refreshed pass, and only when a later candidate threw.
        // If the last candidate itself returned zeros, that result was returned inside the loop.
        if (allowDirectFallback && lastZeroResult != null) return lastZeroResult
        if (lastRateLimit != null) {
            throw IllegalStateException(rateLimitErrorMessage, lastRateLimit)
        }
        if (lastFailure != null) {
            throw IllegalStateException("All M-Lab servers failed", lastFailure)
        }
        // Null here means every candidate was skipped or none was tried, for example when the
        // candidate list is empty.
        return null
    }

    private fun runPathWithRateLimitRetry(
        locateOverride: Ndt7Client.LocateResult?,
        onProgress: ((Progress) -> Unit)?,
        path: Path,
        proxy: Proxy?,
        bypassVpn: Boolean,
        protectedLocate: Ndt7Client.LocateResult? = null
    ): PathResult {
        // First pass: use the protected locate or a cached locate. With allowDirectFallback false,
        // only unauthorized or leftover zero results give null. Rate-limit and connection errors
        // still throw.
        val cachedLocate = resolveLocateWithRateLimitRetry(
            onProgress = onProgress,
            locateOverride = locateOverride,
            path = path,
            protectedLocate = protectedLocate,
            useCache = true
        )
        tryLocateCandidates(
            path = path,
            proxy = proxy,
            bypassVpn = bypassVpn,
            onProgress = onProgress,
            locate = cachedLocate,
            allowDirectFallback = false
        )?.let { return it }

        // Skips the refresh only when the protected locate has the same download and upload URLs
        // as the override. In Compare mode with an override, that applies, and the method goes
        // straight to the throw below. Without an override, a protected locate with a non-null
        // download URL always triggers a refresh.
        if (protectedLocate == null ||
            locateOverride?.downloadUrl != protectedLocate.downloadUrl ||
            locateOverride?.uploadUrl != protectedLocate.uploadUrl
        ) {
            Log.i(TAG, "Initial M-Lab locate failed on $path, refreshing locate")
            // The refreshed locate bypasses the cache by passing useCache = false, which
            // locateForPath hands on as preferCache.
            val freshLocate = resolveLocateWithRateLimitRetry(
                onProgress = onProgress,
                locateOverride = locateOverride,
                path = path,
                protectedLocate = null,
                useCache = false
            )
            tryLocateCandidates(
                path = path,
                proxy = proxy,
                bypassVpn = bypassVpn,
                onProgress = onProgress,
                locate = freshLocate,
                allowDirectFallback = true
            )?.let { return it }
        }

        // Reached when both passes returned null, or when the refresh was skipped.
        throw IllegalStateException("All M-Lab servers failed")
    }

    private fun samplePart(prefix: String, sample: Sample?): String {
        if (sample == null) {
            // A missing sample prints placeholder values so every result line has the same keys.
            return "${prefix}_ping=-1 ${prefix}_connect=-1 ${prefix}_down=0.0 ${prefix}_up=0.0"
        }
        return listOf(
            "${prefix}_ping" to sample.pingMs.toString(),
            "${prefix}_connect" to sample.connectMs.toString(),
            "${prefix}_down" to String.format(Locale.US, "%.1f", sample.downloadMbps),
            "${prefix}_up" to String.format(Locale.US, "%.1f", sample.uploadMbps)
        ).joinToString(" ") { (key, value) -> "$key=$value" }
    }

    /**
     * Writes one single-line record per run, with the VPN part before the direct part.
     */
    private fun logResult(mode: Mode, sourceName: String, result: Result) {
        Log.i(
            TAG,
            buildString {
                append("SPEEDTEST_RESULT: source=")
                append(sourceName)
                append(" mode=")
                append(mode)
                append(" server=")
                append(result.server)
                append(" ")
                append(samplePart("vpn", result.vpn))
                append(" ")
                append(samplePart("direct", result.direct))
            }
        )
    }

    private fun composeServerLabel(
        locate: Ndt7Client.LocateResult?,
        vpnResult: PathResult?,
        directResult: PathResult?
    ): String {
        val vpn = vpnResult?.server?.takeIf { it.isNotBlank() }
        val direct = directResult?.server?.takeIf { it.isNotBlank() }
        // Different non-blank servers give "VPN: a / Direct: b". Otherwise the first non-blank of
        // VPN, direct and locate is used, then "M-Lab".
        return when {
            vpn != null && direct != null && vpn != direct ->
                "VPN: $vpn / Direct: $direct"
            vpn != null -> vpn
            direct != null -> direct
            locate?.server?.isNotBlank() == true -> locate.server
            else -> "M-Lab"
        }
    }
}
