package club.telvilix.vpn

import android.content.Context

/**
 * The launcher icon is not tied to the system theme; syncing is a no-op.
 */
object LauncherIconManager {
    /**
     * Returns at once; the context is accepted but never read.
     */
    suspend fun syncToSystemTheme(@Suppress("UNUSED_PARAMETER") context: Context) {
        // no-op
    }
}
