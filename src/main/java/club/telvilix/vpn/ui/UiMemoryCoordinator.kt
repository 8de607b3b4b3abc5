/*
 * Tracks whether the UI is in the foreground and frees or restores globe and aurora resources as
 * that flips. onTrimMemory maps system trim levels onto the same releases. reportConnectedFrame
 * logs, once per return from background, the time to the first connected frame.
 */
package club.telvilix.vpn.ui

import android.content.ComponentCallbacks2
import android.graphics.HardwareRenderer
import android.os.SystemClock
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Координатор тяжёлых UI-ресурсов.
 *
 * При уходе в фон освобождает ресурсы глобуса и фона,
 * при возврате на передний план восстанавливает их. */
object UiMemoryCoordinator {
    private const val TAG = "UiMemoryCoordinator"
    private val _uiActive = MutableStateFlow(true)
    val uiActive: StateFlow<Boolean> = _uiActive.asStateFlow()
    @Volatile private var resumeStartedAtMs: Long = 0L
    @Volatile private var connectedFrameReported = false

    fun onForegrounded() {
        // Only a real return from background restarts the timer; repeat calls while active still
        // resume resources.
        if (!_uiActive.value) {
            resumeStartedAtMs = SystemClock.elapsedRealtime()
            connectedFrameReported = false
        }
        _uiActive.value = true
        GlobeButton3DResources.resume()
        AuroraBackgroundRuntime.resume()
    }

    fun onBackgrounded() {
        _uiActive.value = false
        GlobeButton3DResources.release()
        AuroraBackgroundRuntime.pause()
        AuroraBackgroundRuntime.releaseCache()
    }

    fun reportConnectedFrame() {
        if (connectedFrameReported) return
        val start = resumeStartedAtMs
        // Zero means no return from background yet, so nothing is logged; a resume at 10000 ms and
        // a call at 10350 ms logs 350.
        if (start == 0L) return
        connectedFrameReported = true
        val elapsedMs = SystemClock.elapsedRealtime() - start
        Log.i(TAG, "resume_connected_ms=$elapsedMs")
    }

    fun trimRendererMemory(level: Int = ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
        runCatching {
            val method = HardwareRenderer::class.java
                .getMethod("trimMemory", Int::class.javaPrimitiveType)
            method.invoke(null, level)
        }
    }

    fun onTrimMemory(level: Int) {
        // UI_HIDDEN and above does the full background release; from RUNNING_LOW up to below that,
        // only the aurora cache and an inactive globe are freed; lower levels do nothing.
        when {
            level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN -> onBackgrounded()
            level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW -> {
                if (!_uiActive.value) GlobeButton3DResources.release()
                AuroraBackgroundRuntime.releaseCache()
            }
        }
    }
}
