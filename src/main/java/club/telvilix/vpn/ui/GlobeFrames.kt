/*
 * Renders the overlay frame for a key and caches the result.
 */
package club.telvilix.vpn.ui

import android.graphics.Bitmap

internal fun cacheGlobeOverlayFrame(frameKey: GlobeOverlayFrameKey): Bitmap =
    GlobeOverlayFrameCache.put(frameKey, renderGlobeOverlayFrame(frameKey))
