/*
 * Runs the upload half of an NDT7 speed test over an OkHttp WebSocket. Once the socket opens, a
 * background thread floods it with binary messages for about seven seconds, then waits up to 1.5
 * seconds for the server's own measurements. Every counter, sample list, flag and latch is passed
 * in and shared with the caller, which reads the results after senderFinished and closedLatch are
 * counted down. Server JSON frames handled in onMessage update the server byte and time counters,
 * and the sender thread reads them every quarter second to compute speed. Either the sender or
 * onClosing closes the socket with code 1000, and closeRequested ensures only one of them does.
 */
package club.telvilix.vpn.data

import android.util.Log
import club.telvilix.vpn.data.Ndt7Client.TimedByteSample
import club.telvilix.vpn.data.Ndt7Client.TimedSpeedSample
import java.util.ArrayDeque
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

/**
 * maxQueue caps the bytes allowed to sit in OkHttp's outgoing queue, while maxMsg bounds how far
 * the message size may be doubled.
 */
internal class UploadWebSocketListener(
    private val chunk: ByteString,
    private val closeRequested: AtomicBoolean,
    private val maxMsg: Int,
    private val maxQueue: Long,
    private val serverElapsedUs: AtomicLong,
    private val serverNumBytes: AtomicLong,
    private val lastProgressServerElapsedUs: AtomicLong,
    private val lastProgressServerNumBytes: AtomicLong,
    private val lastSpeedMbps: Ref.DoubleRef,
    private val onProgress: ((Double?) -> Unit)?,
    private val totalBytes: AtomicLong,
    private val uploadLocalSamples: MutableList<TimedSpeedSample>,
    private val uploadProgressSamples: ArrayDeque<TimedByteSample>,
    private val senderFinished: CountDownLatch,
    private val activeElapsedMs: AtomicLong,
    private val lastLocalProgressAtMs: AtomicLong,
    private val startTime: Long,
    private val uploadServerSamples: MutableList<TimedSpeedSample>,
    private val uploadFailed: AtomicBoolean,
    private val rateLimited: AtomicBoolean,
    private val unauthorized: AtomicBoolean,
    private val closedLatch: CountDownLatch,
) : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
        // Sending runs on its own thread so the blocking loop and its sleeps do not hold up the
        // listener callback.
        Thread {
            var activeChunk = chunk
            // Counts every byte accepted by send(), including bytes still queued; subtracting
            // queueSize() gives the bytes that have actually left the queue.
            var pendingBytesFloat = 0.0
            val uploadStartedAtUs = System.nanoTime() / 1000
            // Times are in microseconds, so the deadline is 7,000,000 µs, or 7 s, after the start.
            val deadlineUs = uploadStartedAtUs + 7_000_000L
            var nextSampleAtUs = uploadStartedAtUs
            try {
                while (System.nanoTime() / 1000 < deadlineUs && !closeRequested.get()) {
                    val bufferedBytes = webSocket.queueSize()
                    // Grow the message while it is small compared to what has already been transmitted.
                    if (activeChunk.size * 2 < maxMsg && activeChunk.size < (pendingBytesFloat - bufferedBytes) / 16) {
                        // Example: with an 8,192-byte chunk and 200,000 bytes already out of the
                        // queue, 8,192 < 12,500 (200,000 / 16), so the chunk doubles to 16,384
                        // zero bytes, provided 16,384 < maxMsg.
                        activeChunk = ByteString.of(*ByteArray(activeChunk.size * 2))
                    }
                    // Fills the queue up to maxQueue; the loop also stops when send() returns
                    // false, which happens once OkHttp refuses the message.
                    while (!closeRequested.get() && webSocket.queueSize() + activeChunk.size < maxQueue && webSocket.send(activeChunk)) {
                        pendingBytesFloat += activeChunk.size
                    }
                    updateLocalProgress(
                        uploadStartedAtUs = uploadStartedAtUs,
                        totalBytes = totalBytes,
                        activeElapsedMs = activeElapsedMs,
                        lastLocalProgressAtMs = lastLocalProgressAtMs,
                        startTime = startTime,
                        pendingBytesFloat = pendingBytesFloat,
                        webSocket = webSocket,
                        nowUs = System.nanoTime() / 1000,
                    )
                    // The 1 ms pause keeps the loop from spinning while the queue drains.
                    Thread.sleep(1)

                    val nowUs = System.nanoTime() / 1000
                    // Takes a speed sample roughly every 250,000 µs (250 ms).
                    if (nowUs - nextSampleAtUs > 250_000) {
                        updateLocalProgress(
                            uploadStartedAtUs = uploadStartedAtUs,
                            totalBytes = totalBytes,
                            activeElapsedMs = activeElapsedMs,
                            lastLocalProgressAtMs = lastLocalProgressAtMs,
                            startTime = startTime,
                            pendingBytesFloat = pendingBytesFloat,
                            webSocket = webSocket,
                            nowUs = nowUs,
                        )
                        // serverSeconds holds the server's elapsed microseconds as reported in
                        // onMessage.
                        val serverSeconds = serverElapsedUs.get()
                        val serverBytes = serverNumBytes.get()
                        var progressSent = false
                        if (serverSeconds > 0 && serverBytes > 0) {
                            // getAndSet stores this reading so the next sample computes its delta
                            // against it.
                            val previousServerElapsedUs = lastProgressServerElapsedUs.getAndSet(serverSeconds)
                            val previousServerNumBytes = lastProgressServerNumBytes.getAndSet(serverBytes)
                            // Bytes × 8 divided by microseconds gives bits per microsecond, which
                            // equals Mbit/s; for example, 1,000,000 more bytes over 2,000,000 µs
                            // gives 4.0.
                            val speed = if (
                                previousServerElapsedUs > 0 &&
                                serverSeconds > previousServerElapsedUs &&
                                serverBytes >= previousServerNumBytes
                            ) {
                                (serverBytes - previousServerNumBytes) * 8.0 /
                                    (serverSeconds - previousServerElapsedUs).toDouble()
                            } else {
                                // When there is no usable earlier reading, or the server counters
                                // did not advance, this falls back to the cumulative average since
                                // the server started.
                                serverBytes * 8.0 / serverSeconds.toDouble()
                            }
                            if (speed > 0.0) {
                                lastSpeedMbps.element = speed
                                // A server speed is only reported once the server has measured at
                                // least 2 s; earlier readings just update lastSpeedMbps.
                                if (serverSeconds >= 2_000_000) {
                                    progressSent = true
                                    onProgress?.invoke(speed)
                                }
                            }
                        }

                        val localElapsedUs = nowUs - uploadStartedAtUs
                        val sentBytes = totalBytes.get()
                        if (localElapsedUs > 0 && sentBytes > 0) {
                            // Local average since the upload began, in the same Mbit/s units.
                            val localSpeed = sentBytes * 8.0 / localElapsedUs
                            if (localSpeed > 0.0) {
                                uploadLocalSamples += TimedSpeedSample(localElapsedUs, localSpeed)
                            }
                            val windowSpeed = Ndt7Client.appendWindowedRate(
                                uploadProgressSamples,
                                localElapsedUs,
                                sentBytes,
                            )
                            // The local windowed speed is reported only when no server speed was
                            // reported on this tick and at least 2 s have passed locally.
                            if (!progressSent && localElapsedUs >= 2_000_000) {
                                onProgress?.invoke(windowSpeed)
                            }
                        }
                        nextSampleAtUs = nowUs
                    }
                }
                // A final refresh after sending stops, so the totals include bytes that drained
                // from the queue meanwhile.
                updateLocalProgress(
                    uploadStartedAtUs = uploadStartedAtUs,
                    totalBytes = totalBytes,
                    activeElapsedMs = activeElapsedMs,
                    lastLocalProgressAtMs = lastLocalProgressAtMs,
                    startTime = startTime,
                    pendingBytesFloat = pendingBytesFloat,
                    webSocket = webSocket,
                    nowUs = System.nanoTime() / 1000,
                )
                // Give the server a short grace period to report its own measurements.
                val waitUntilUs = System.nanoTime() / 1000 + 1_500_000L
                // The wait ends at the grace deadline, when a close is requested, or once the
                // server has reported at least 2 s of elapsed time.
                while (!closeRequested.get()) {
                    if (System.nanoTime() / 1000 >= waitUntilUs) {
                        break
                    }
                    updateLocalProgress(
                        uploadStartedAtUs = uploadStartedAtUs,
                        totalBytes = totalBytes,
                        activeElapsedMs = activeElapsedMs,
                        lastLocalProgressAtMs = lastLocalProgressAtMs,
                        startTime = startTime,
                        pendingBytesFloat = pendingBytesFloat,
                        webSocket = webSocket,
                        nowUs = System.nanoTime() / 1000,
                    )
                    if (serverElapsedUs.get() >= 2_000_000L) {
                        break
                    }
                    Thread.sleep(25)
                }
            } catch (error: InterruptedException) {
                // Restores the interrupt flag so code further up the thread can still see the
                // interruption.
                Thread.currentThread().interrupt()
            } catch (error: Exception) {
                // Other errors are logged and swallowed; the finally block still publishes totals
                // and releases senderFinished.
                Log.w(
                    "EZclubVPN",
                    "NDT7 upload sender failed: ${error.javaClass.simpleName}: ${error.message}",
                )
            } finally {
                updateLocalProgress(
                    uploadStartedAtUs = uploadStartedAtUs,
                    totalBytes = totalBytes,
                    activeElapsedMs = activeElapsedMs,
                    lastLocalProgressAtMs = lastLocalProgressAtMs,
                    startTime = startTime,
                    pendingBytesFloat = pendingBytesFloat,
                    webSocket = webSocket,
                    nowUs = System.nanoTime() / 1000,
                )
                // senderFinished is released on every exit path of the sender thread, including
                // errors and interruption.
                senderFinished.countDown()
                // compareAndSet makes the socket close only once between this thread and
                // onClosing; if onFailure has already set the flag, no close is attempted.
                if (closeRequested.compareAndSet(false, true)) {
                    webSocket.close(1000, null)
                }
            }
        }.start()
    }

    private fun updateTransmittedBytes(pendingBytesFloat: Double, webSocket: WebSocket, totalBytes: AtomicLong) {
        // Bytes accepted minus bytes still queued, clamped at zero; for example, 500,000 accepted
        // with 120,000 queued stores 380,000.
        totalBytes.set((pendingBytesFloat - webSocket.queueSize()).coerceAtLeast(0.0).toLong())
    }

    private fun updateLocalProgress(
        uploadStartedAtUs: Long,
        totalBytes: AtomicLong,
        activeElapsedMs: AtomicLong,
        lastLocalProgressAtMs: AtomicLong,
        startTime: Long,
        pendingBytesFloat: Double,
        webSocket: WebSocket,
        nowUs: Long,
    ) {
        updateTransmittedBytes(pendingBytesFloat, webSocket, totalBytes)
        // Integer division truncates, so 1,499 µs becomes 1 ms and anything under 1,000 µs becomes
        // 0.
        val elapsedMs = (nowUs - uploadStartedAtUs).coerceAtLeast(0L) / 1000
        // Timing values move only once at least 1 ms has passed and some bytes have left the
        // queue.
        if (elapsedMs > 0 && totalBytes.get() > 0) {
            activeElapsedMs.set(elapsedMs)
            // Expresses the latest local progress on startTime's clock by adding the elapsed
            // milliseconds.
            lastLocalProgressAtMs.set(startTime + elapsedMs)
        }
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        try {
            val message = JSONObject(text)
            val appInfo = message.optJSONObject("AppInfo")
            val tcpInfo = message.optJSONObject("TCPInfo")
            // Prefers AppInfo; if either of its values is missing or not positive, both are taken
            // from TCPInfo's BytesReceived and ElapsedTime instead.
            var bytes = appInfo?.optLong("NumBytes", 0L) ?: 0L
            var elapsed = appInfo?.optLong("ElapsedTime", 0L) ?: 0L
            if (bytes <= 0L || elapsed <= 0L) {
                bytes = tcpInfo?.optLong("BytesReceived", 0L) ?: 0L
                elapsed = tcpInfo?.optLong("ElapsedTime", 0L) ?: 0L
            }
            if (elapsed > 0 && bytes > 0) {
                val previousElapsed = serverElapsedUs.get()
                val previousBytes = serverNumBytes.get()
                // Accepts only readings that do not go backwards: a later time, or the same time
                // with at least as many bytes. Example: with stored values 2,000,000 µs and 900
                // bytes, a frame of 2,000,000 µs and 800 bytes is dropped.
                if (elapsed > previousElapsed || (elapsed == previousElapsed && bytes >= previousBytes)) {
                    serverElapsedUs.set(elapsed)
                    serverNumBytes.set(bytes)
                    // bytes × 8 / µs is Mbit/s; 5,000,000 bytes over 4,000,000 µs gives 10.0.
                    lastSpeedMbps.element = bytes * 8.0 / elapsed.toDouble()
                    uploadServerSamples += TimedSpeedSample(elapsed, lastSpeedMbps.element)
                }
            }
        } catch (_: Exception) {
            // Ignore frames that are not valid JSON measurements.
        }
    }

    /**
     * Answers a server-initiated close with code 1000 unless the sender thread already sent one.
     */
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        if (closeRequested.compareAndSet(false, true)) {
            webSocket.close(1000, null)
        }
    }

    /**
     * Setting closeRequested stops the sender's loops; the other flags tell the caller why the
     * upload failed, with 429 and 401 responses marked separately.
     */
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        closeRequested.set(true)
        uploadFailed.set(true)
        when (response?.code) {
            429 -> rateLimited.set(true)
            401 -> unauthorized.set(true)
        }
        Log.w(
            "EZclubVPN",
            "NDT7 upload failure: ${t.javaClass.simpleName}: ${t.message ?: "no message"}" +
                (response?.let { " http=${it.code}" } ?: ""),
        )
        // closedLatch is released here as well as in onClosed, so a caller waiting on it is not
        // left blocked when the socket fails.
        closedLatch.countDown()
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        // Logs only when neither the local byte count nor any server measurement was recorded
        // before the close.
        if (totalBytes.get() == 0L && serverElapsedUs.get() == 0L) {
            Log.w("EZclubVPN", "NDT7 upload closed without samples: code=$code reason=$reason")
        }
        closedLatch.countDown()
    }
}
