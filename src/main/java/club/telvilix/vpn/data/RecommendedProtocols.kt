/*
 * Keeps the last protocol ranking from the API in memory for five minutes and picks protocols for
 * a mode from it. Only fetch writes the cache. bestProtocolForMode and topProtocols read it
 * without fetching, so they return null or an empty list until a fetch has succeeded.
 */
package club.telvilix.vpn.data

import android.util.Log
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * Cached protocol ranking from the API.
 */
object RecommendedProtocols {
    private const val TAG = "RecommendedProtocols"

    /**
     * Replaced only by a successful fetch, so a failed refresh keeps the previous ranking.
     */
    private val cachedData = AtomicReference<JSONObject?>(null)
    private val lastFetchMs = AtomicLong(0)
    /**
     * A fetch at 1000 ms is reused while the clock reads below 301000 ms.
     */
    private const val CACHE_TTL_MS = 5 * 60_000L

    /**
     * Get the fetched ranking data, refreshing from API if stale.
     */
    suspend fun fetch(force: Boolean = false): JSONObject? {
        val now = System.currentTimeMillis()
        // force skips the TTL, and an empty cache always triggers a request.
        if (!force && cachedData.get() != null && now - lastFetchMs.get() < CACHE_TTL_MS) {
            return cachedData.get()
        }
        val fresh = ApiClient.getRecommended()
        if (fresh != null) {
            cachedData.set(fresh)
            lastFetchMs.set(now)
            Log.i(TAG, "Fetched protocol recommendations from server")
        }
        // On failure, the stale cache is returned, and it may still be null.
        return fresh ?: cachedData.get()
    }

    /**
     * Get the recommended best protocol for the given mode.
     */
    fun bestProtocolForMode(mode: String): String? {
        val data = cachedData.get() ?: return null
        // Any mode other than speed or stealth reads auto_ranking.
        val ranking = when (mode) {
            "speed" -> data.optJSONArray("speed_ranking")
            "stealth" -> data.optJSONArray("stealth_ranking")
            else -> data.optJSONArray("auto_ranking")
        } ?: return null
        for (i in 0 until ranking.length()) {
            val item = ranking.optJSONObject(i) ?: continue
            // An entry without an available flag counts as available, and the first such entry
            // wins.
            if (item.optBoolean("available", true)) {
                return item.optString("id", null)
            }
        }
        return null
    }

    /**
     * Get top N recommended protocols for the given mode.
     */
    fun topProtocols(mode: String, limit: Int = 5): List<String> {
        val data = cachedData.get() ?: return emptyList()
        val ranking = when (mode) {
            "speed" -> data.optJSONArray("speed_ranking")
            "stealth" -> data.optJSONArray("stealth_ranking")
            else -> data.optJSONArray("auto_ranking")
        } ?: return emptyList()
        val result = mutableListOf<String>()
        for (i in 0 until ranking.length()) {
            val item = ranking.optJSONObject(i) ?: continue
            if (item.optBoolean("available", true)) {
                item.optString("id", null)?.let { result.add(it) }
            }
            // Stops once limit ids are collected, and unavailable entries are skipped without
            // counting.
            if (result.size >= limit) break
        }
        return result
    }
}
