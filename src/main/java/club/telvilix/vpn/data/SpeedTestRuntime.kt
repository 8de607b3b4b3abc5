package club.telvilix.vpn.data

import android.util.Log

/**
 * Speed test warmup + execution helper.
 */
object SpeedTestRuntime {

    @Volatile
    private var warmedUp: Boolean = false

    /**
     * Fetches geo data and runs an uncached locate once.
     * Safe to call repeatedly — internal flag prevents double-warmup.
     */
    fun warmup() {
        // Double-checked: @Volatile makes the flag set inside the lock visible to this unlocked
        // read.
        if (warmedUp) return
        synchronized(this) {
            if (warmedUp) return
            // Fetch and cache geo
            try { Ndt7Client.fetchAndCacheGeo() } catch (_: Exception) {}
            // Locate, bypassing the cache
            try {
                Ndt7Client.locate(
                    bypassVpn = true,
                    preferCache = false,
                )
            } catch (e: Exception) {
                Log.d("EZclubVPN", "Speed test warmup failed: ${e.javaClass.simpleName}: ${e.message}")
            }
            // This is set even when both steps failed, so warmup is never retried for the life of
            // the process.
            warmedUp = true
        }
    }

    /**
     * True if the speed test proxy is ready.
     *
     * [timeoutMs] — max wait before returning false (default 1500ms).
     */
    fun isProxyReady(timeoutMs: Int = 1500): Boolean =
        MlabSpeedTest.isSpeedtestProxyReady(timeoutMs)

    /**
     * Run the speed test after calling [warmup].
     */
    fun run(
        mode: MlabSpeedTest.Mode,
        locateOverride: Ndt7Client.LocateResult? = null,
        vpnTransport: String? = null,
        onProgress: ((MlabSpeedTest.Progress) -> Unit)? = null,
    ): MlabSpeedTest.Result {
        // The first call blocks on the geo fetch and locate, and concurrent callers wait on the
        // lock.
        warmup()
        return MlabSpeedTest.run(mode, locateOverride, vpnTransport, onProgress)
    }
}
