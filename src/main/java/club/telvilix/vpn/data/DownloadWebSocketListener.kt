/*
 * Turns one speed-test download WebSocket into shared measurements and hands them back to the
 * caller. Binary frames add to a byte count that gives a client-side windowed rate. Text frames
 * are JSON and carry server-side progress (AppInfo) and TCP statistics (TCPInfo), which update
 * server throughput, ping, jitter and loss. All state lives in atomics, Ref holders and lists
 * owned by the caller. Close and failure both count down the latch, so the caller's waiting thread
 * can go on to read the results.
 */
package club.telvilix.vpn.data

import android.util.Log
import java.util.ArrayDeque
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import kotlin.ranges.coerceAtLeast
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

/**
 * Holds no state of its own. Every field is a caller-owned holder that the WebSocket callbacks
 * write into, so the caller must build them before the socket opens and read them after the latch
 * is released.
 */
internal class DownloadWebSocketListener(
    private val totalBytes: AtomicLong,
    private val lastBinaryAtMs: AtomicLong,
    private val firstByteAtMs: AtomicLong,
    private val localProgressSamples: ArrayDeque<Ndt7Client.TimedByteSample>,
    private val downloadLocalSamples: MutableList<Ndt7Client.TimedSpeedSample>,
    private val onProgress: ((Double?) -> Unit)?,
    private val serverElapsedUs: AtomicLong,
    private val serverNumBytes: AtomicLong,
    private val serverProgressSamples: ArrayDeque<Ndt7Client.TimedByteSample>,
    private val downloadServerSamples: MutableList<Ndt7Client.TimedSpeedSample>,
    private val pingMs: Ref.LongRef,
    private val rttSamplesMs: MutableList<Long>,
    private val jitterMs: Ref.LongRef,
    private val rttVarSamplesMs: MutableList<Long>,
    private val lossPercent: Ref.DoubleRef,
    private val closeRequested: AtomicBoolean,
    private val rateLimited: AtomicBoolean,
    private val unauthorized: AtomicBoolean,
    private val latch: CountDownLatch
) : WebSocketListener() {
    /**
     * Nothing happens on open. Local timing starts at the first binary frame, through
     * firstByteAtMs.
     */
    override fun onOpen(webSocket: WebSocket, response: Response) {}

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        totalBytes.addAndGet(bytes.size.toLong())
        lastBinaryAtMs.set(System.currentTimeMillis())
        // compareAndSet from 0 records only the first frame's time, so 0 must mean that no byte
        // has arrived yet.
        firstByteAtMs.compareAndSet(0L, System.currentTimeMillis())
        val elapsed = System.currentTimeMillis() - firstByteAtMs.get()
        // Frames in the first 200 ms only add to totalBytes. For example, a frame 150 ms after the
        // first byte adds no rate sample and no progress call.
        if (elapsed <= 200L) return
        // Elapsed time is passed in microseconds, matching the server's AppInfo samples
        val sampled = Ndt7Client.appendWindowedRate(
            localProgressSamples,
            elapsed * 1000L,
            totalBytes.get()
        )
        if (sampled != null && sampled > 0.0) {
            // Samples are keyed by time since the first byte. For example, 1500 ms is stored as
            // 1,500,000 µs.
            downloadLocalSamples.add(Ndt7Client.TimedSpeedSample(elapsed * 1000L, sampled))
        }
        // This is called even when sampled is null, so the callback must handle a null rate.
        onProgress?.invoke(sampled)
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        try {
            // Invalid JSON or an unexpected field type throws into the empty catch. Only that
            // message is dropped, and updates already made from it stay.
            val json = JSONObject(text)
            json.optJSONObject("AppInfo")?.let { info ->
                val numBytes = info.optLong("NumBytes", 0L)
                val elapsedUs = info.optLong("ElapsedTime", 0L)
                // Missing fields default to 0, so messages without both values are ignored.
                if (elapsedUs > 0L && numBytes > 0L) {
                    val prevElapsedUs = serverElapsedUs.get()
                    val prevNumBytes = serverNumBytes.get()
                    // Only accept measurements that move forward
                    if (elapsedUs > prevElapsedUs || (elapsedUs == prevElapsedUs && numBytes >= prevNumBytes)) {
                        // With a stored 2,000,000 µs and 5,000,000 bytes, a message at 2,000,000
                        // µs with 4,000,000 bytes is rejected, while 2,000,000 µs with 6,000,000
                        // bytes is accepted.
                        serverElapsedUs.set(elapsedUs)
                        serverNumBytes.set(numBytes)
                        val sampled = Ndt7Client.appendWindowedRate(
                            serverProgressSamples,
                            elapsedUs,
                            numBytes
                        )
                        if (sampled != null && sampled > 0.0) {
                            downloadServerSamples.add(Ndt7Client.TimedSpeedSample(elapsedUs, sampled))
                        }
                        onProgress?.invoke(sampled)
                    }
                }
            }
            json.optJSONObject("TCPInfo")?.let { tcp ->
                val minRtt = tcp.optLong("MinRTT", 0L)
                val rtt = tcp.optLong("RTT", 0L)
                val srtt = tcp.optLong("SmoothedRTT", 0L)
                // Prefer RTT, then SmoothedRTT, then MinRTT (all in microseconds)
                val bestRtt = when {
                    rtt > 0L -> rtt
                    srtt > 0L -> srtt
                    minRtt > 0L -> minRtt
                    else -> 0L
                }
                if (bestRtt > 0L) {
                    // Integer division turns µs into ms, floored at 1 ms. For example, 25,400 µs
                    // gives 25 ms, and 800 µs gives 0, which is raised to 1.
                    pingMs.element = (bestRtt / 1000L).coerceAtLeast(1L)
                    rttSamplesMs.add(pingMs.element)
                }
                val rttVar = tcp.optLong("RTTVar", 0L)
                if (rttVar > 0L) {
                    // RTTVar goes through the same µs-to-ms conversion and is stored as jitter.
                    // For example, 3,700 µs gives 3 ms.
                    jitterMs.element = (rttVar / 1000L).coerceAtLeast(1L)
                    rttVarSamplesMs.add(jitterMs.element)
                }
                // Lost and BytesRetrans default to -1, so a missing field is kept apart from a
                // real zero. When neither ratio can be formed, the previous loss value is kept.
                val lost = tcp.optLong("Lost", -1L)
                val segsOut = tcp.optLong("SegsOut", 0L)
                val bytesRetrans = tcp.optLong("BytesRetrans", -1L)
                val bytesSent = tcp.optLong("BytesSent", 0L)
                // Loss from lost segments if available, otherwise from retransmitted bytes
                lossPercent.element = when {
                    // For example, Lost 3 with SegsOut 1,000 gives 0.3%. coerceIn caps odd
                    // counters at 100%.
                    lost >= 0L && segsOut > 0L ->
                        (100.0 * lost.toDouble() / segsOut.toDouble()).coerceIn(0.0, 100.0)
                    bytesRetrans >= 0L && bytesSent > 0L ->
                        (100.0 * bytesRetrans.toDouble() / bytesSent.toDouble()).coerceIn(0.0, 100.0)
                    else -> lossPercent.element
                }
            }
        } catch (_: Exception) {
        }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        // compareAndSet makes sure the client answers the server's close with a normal close
        // (1000) at most once, and only if no close was already requested.
        if (closeRequested.compareAndSet(false, true)) {
            webSocket.close(1000, null)
        }
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        // Setting the flag here stops a later onClosing from sending a close.
        closeRequested.set(true)
        // A 429 or 401 sets a separate flag so the caller can tell rate limiting or rejected
        // authorization from other failures. With no HTTP response, response is null and neither
        // flag is set.
        if (response?.code == 429) {
            rateLimited.set(true)
        } else if (response?.code == 401) {
            unauthorized.set(true)
        }
        Log.w(
            "EZclubVPN",
            "NDT7 download failure: ${t.javaClass.simpleName}: ${t.message ?: "no message"}${response?.let { " http=${it.code}" }.orEmpty()}"
        )
        latch.countDown()
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        // Both counters at zero means that no binary data and no accepted server measurement
        // arrived during the session.
        if (totalBytes.get() == 0L && serverElapsedUs.get() == 0L) {
            Log.w("EZclubVPN", "NDT7 download closed without samples: code=$code reason=$reason")
        }
        latch.countDown()
    }

}
