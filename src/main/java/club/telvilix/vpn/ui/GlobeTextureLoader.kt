/*
 * Decodes the bundled earth texture asset and passes it to the renderer.
 */
package club.telvilix.vpn.ui

import android.content.Context
import android.graphics.BitmapFactory

// ── Texture preloading ─────────────────────────────────────────────────────

internal fun preloadEarthTexture(context: Context, renderer: GlobeRenderer) {
    try {
        val bmp = context.assets.open("textures/earth_political_labeled.png").use { stream ->
            BitmapFactory.decodeStream(stream)
        }
        // A null decode, or any exception from opening or decoding, skips preloadBitmap.
        if (bmp != null) renderer.preloadBitmap(bmp)
    } catch (e: Exception) { }
}
