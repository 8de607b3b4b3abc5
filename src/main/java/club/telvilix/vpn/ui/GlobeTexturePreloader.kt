/*
 * Decodes the globe texture once into a cached bitmap and gives each caller its own immutable
 * copy, so the cached source is never handed out.
 */
package club.telvilix.vpn.ui

import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.util.concurrent.atomic.AtomicReference

object GlobeTexturePreloader {
    private val cached = AtomicReference<Bitmap?>()

    fun warm(assets: AssetManager) {
        if (cached.get() != null) return
        // A failed open or decode leaves the cache empty, so the next call retries.
        runCatching {
            assets.open("textures/earth_political_labeled.png").use { stream ->
                cached.set(BitmapFactory.decodeStream(stream))
            }
        }
    }

    /**
     * Returns null when nothing is cached or the copy fails.
     */
    fun take(): Bitmap? = cached.get()?.let { source ->
        runCatching { source.copy(source.config ?: Bitmap.Config.ARGB_8888, false) }.getOrNull()
    }
}
