/*
 * Wraps one call to Ndt7Client.uploadStep as a Runnable, so a single upload step can be handed to
 * whatever schedules it. Every constructor value is passed on unchanged by name. Runnables built
 * with the same atomics, Ref holder, lists and latch share one set of progress and timing state.
 */
package club.telvilix.vpn.data

import java.util.ArrayDeque
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import okhttp3.WebSocket
import okio.ByteString

internal class UploadStepRunnable(
    val bytes: ByteString,
    val closeRequested: AtomicBoolean,
    val webSocket: WebSocket,
    val index: Int,
    val startMs: Long,
    val totalBytes: AtomicLong,
    val lastSentAtMs: AtomicLong,
    val firstSentAtMs: AtomicLong,
    val uploadedBytes: AtomicLong,
    val rateRef: Ref.DoubleRef,
    val onProgress: ((Double?) -> Unit)?,
    val serverElapsedUs: AtomicLong,
    val uploadSamples: MutableList<Ndt7Client.TimedSpeedSample>,
    val progressSamples: ArrayDeque<Ndt7Client.TimedByteSample>,
    val latch: CountDownLatch,
    val serverNumBytes: AtomicLong,
    val serverTimeUs: AtomicLong,
    val windowStartMs: Long
) : Runnable {
    /**
     * This holds no logic of its own, so changes to the upload behaviour belong in uploadStep, and
     * any new parameter there must be added to both the constructor and this call.
     */
    override fun run() = Ndt7Client.uploadStep(
        bytes = bytes,
        closeRequested = closeRequested,
        webSocket = webSocket,
        index = index,
        startMs = startMs,
        totalBytes = totalBytes,
        lastSentAtMs = lastSentAtMs,
        firstSentAtMs = firstSentAtMs,
        uploadedBytes = uploadedBytes,
        rateRef = rateRef,
        onProgress = onProgress,
        serverElapsedUs = serverElapsedUs,
        uploadSamples = uploadSamples,
        progressSamples = progressSamples,
        latch = latch,
        serverNumBytes = serverNumBytes,
        serverTimeUs = serverTimeUs,
        windowStartMs = windowStartMs
    )
}
