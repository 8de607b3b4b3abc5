/*
 * Keeps the 18 most recently used rendered overlay bitmaps, evicting the least recently used one
 * when a put exceeds that.
 */
package club.telvilix.vpn.ui

import android.graphics.Bitmap

internal object GlobeOverlayFrameCache {
    private const val MAX_ENTRIES = 18
    private val frames = object : LinkedHashMap<GlobeOverlayFrameKey, Bitmap>(MAX_ENTRIES, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<GlobeOverlayFrameKey, Bitmap>): Boolean = size > MAX_ENTRIES
    }
    /**
     * Reads are synchronized too, because access order makes get reorder the map.
     */
    @Synchronized fun get(key: GlobeOverlayFrameKey): Bitmap? = frames[key]
    @Synchronized fun put(key: GlobeOverlayFrameKey, bitmap: Bitmap): Bitmap { frames[key] = bitmap; return bitmap }
    @Synchronized fun clear() { frames.clear() }
}
