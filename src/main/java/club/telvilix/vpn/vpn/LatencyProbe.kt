/*
 * Pings one host with the system ping command every 30 s and keeps the last RTT in whole
 * milliseconds. A failed or timed-out ping keeps the previous value. stop() cancels the loop and
 * resets the value to 0, and startProbing stops any earlier loop first, so at most one runs.
 */
package club.telvilix.vpn.vpn

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Periodic ICMP RTT probe towards the gateway. Keeps the last measured
 * latency; cancels on stop().
 */
class LatencyProbe(
    private val gateway: String
) {
    private var job: Job? = null

    @Volatile
    var lastRttMs: Int = 0
        private set

    fun startProbing(scope: CoroutineScope) {
        stop()
        job = scope.launch {
            while (isActive) {
                val rtt = pingOnce(gateway)
                if (rtt != null) lastRttMs = rtt
                delay(30_000)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
        lastRttMs = 0
    }

    private suspend fun pingOnce(host: String): Int? = withContext(Dispatchers.IO) {
        // 3.5 s overall limit around a single `ping -c 1 -W 2 <host>`.
        withTimeoutOrNull(3_500) {
            runCatching {
                val process = Runtime.getRuntime().exec(arrayOf("ping", "-c", "1", "-W", "2", host))
                try {
                    val output = process.inputStream.bufferedReader().readText()
                    process.waitFor()
                    // Accepts "time=12.7" or "time<1"; the value is truncated toward zero, so 12.7
                    // ms gives 12.
                    val match = Regex("""time[=<]([0-9]+(?:\.[0-9]+)?)""").find(output)
                    match?.groupValues?.get(1)?.toFloat()?.toInt()
                } finally {
                    // The process is destroyed even when reading throws or the timeout cancels.
                    process.destroy()
                }
            }.getOrNull()
        }
    }
}
