/*
 * Drives an OpenGL ES 2 renderer onto a TextureView from a dedicated render thread that owns the
 * EGL display, context and surface. Public calls and surface-texture callbacks only set volatile
 * flags and post work to that thread, where every EGL and renderer call runs. Frames are paced by
 * the render thread's Choreographer: the frame callback draws, swaps and reschedules itself while
 * visible and continuous, and frameScheduled keeps at most one callback pending. EGL is torn down
 * on trimMemory, surface destruction or release, and rebuilt by attach or a newly available
 * surface. onFramePresented fires once on the main thread after the first swap of each EGL
 * lifetime.
 */
package club.telvilix.vpn.ui

import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.Choreographer
import android.view.TextureView
import java.util.concurrent.atomic.AtomicBoolean

internal class GlobeTextureViewHost(
    private val renderer: GlobeRenderer,
    private val onFramePresented: () -> Unit = {},
) : TextureView.SurfaceTextureListener {
    // Started at construction; its looper is also where init fetches the render thread's own
    // Choreographer.
    private val renderThread = HandlerThread("GlobeRenderThread").apply { start() }
    private val renderHandler = Handler(renderThread.looper)
    private val mainHandler = Handler(Looper.getMainLooper())
    // Set by the post in init; until that runs, scheduleNextFrame drops requests.
    private var renderChoreographer: Choreographer? = null

    // Nullable: the EGL_NO_* constants are set by native code, which a host without GL (Robolectric) doesn't run.
    private var eglDisplay: EGLDisplay? = EGL14.EGL_NO_DISPLAY
    private var eglContext: EGLContext? = EGL14.EGL_NO_CONTEXT
    private var eglSurface: EGLSurface? = EGL14.EGL_NO_SURFACE
    private var eglConfig: EGLConfig? = null
    // Tracks whether onSurfaceCreated ran, so destroyEgl releases the renderer once and
    // initSurface sets it up again after a teardown.
    private var rendererInitialized = false
    private var surfaceWidth = 0
    private var surfaceHeight = 0
    // Reset by both createEgl and destroyEgl, so onFramePresented fires after the first swap of
    // every new EGL surface.
    private var firstFramePresented = false
    // True while a frame callback is posted; set by scheduleNextFrame and cleared by the callback
    // itself or by code that removes it.
    private val frameScheduled = AtomicBoolean(false)

    @Volatile
    private var isVisible: Boolean = false
    @Volatile
    private var frameDelayMs: Long = 33L
    @Volatile
    private var continuousRendering: Boolean = true
    @Volatile
    private var isReleased: Boolean = false
    // Kept so setVisible and resume can reattach after EGL was torn down.
    private var textureView: TextureView? = null

    // Runs on the render thread. Clears the pending flag first so a reschedule from this frame is
    // allowed, and returns without drawing when released or when EGL was destroyed after posting.
    private val frameCallback = Choreographer.FrameCallback {
        frameScheduled.set(false)
        if (isReleased || eglSurface == EGL14.EGL_NO_SURFACE) return@FrameCallback

        makeCurrent()
        renderer.onDrawFrame(null)
        // A failed swap throws IllegalStateException on the render thread.
        checkEgl(EGL14.eglSwapBuffers(eglDisplay, eglSurface), "eglSwapBuffers")
        if (!firstFramePresented) {
            firstFramePresented = true
            mainHandler.post(onFramePresented)
        }
        // With continuous rendering off, only explicitly requested frames are drawn.
        if (isVisible && continuousRendering) {
            scheduleNextFrame()
        }
    }

    init {
        // Choreographer.getInstance binds to the calling thread's looper, so it has to be fetched
        // on the render thread.
        renderHandler.post {
            renderChoreographer = Choreographer.getInstance()
        }
    }

    fun attach(view: TextureView) {
        if (isReleased) return
        textureView = view
        // Non-opaque so content behind the view shows through transparent pixels; the chosen
        // config has 8 alpha bits.
        view.isOpaque = false
        // The identity check avoids reassigning the listener on repeated attach calls.
        if (view.surfaceTextureListener !== this) {
            view.surfaceTextureListener = this
        }
        // An already available texture gets no new onSurfaceTextureAvailable, so setup happens
        // here; the size is read on the calling thread and clamped to at least 1.
        val texture = view.surfaceTexture
        if (view.isAvailable && texture != null) {
            val width = view.width.coerceAtLeast(1)
            val height = view.height.coerceAtLeast(1)
            renderHandler.post {
                if (isReleased) return@post
                // Builds EGL when none exists, as on first attach or after trimMemory; otherwise
                // only the buffer size is updated.
                if (eglSurface == EGL14.EGL_NO_SURFACE) {
                    initSurface(texture, width, height)
                } else {
                    resizeSurface(texture, width, height)
                }
                if (isVisible) {
                    scheduleNextFrame()
                }
            }
        }
    }

    /**
     * Controls whether frame callbacks are scheduled.
     * When hidden, any pending frame callback is removed.
     */
    fun setVisible(visible: Boolean) {
        isVisible = visible
        if (visible) {
            textureView?.let { attach(it) }
            requestRender()
        } else {
            renderHandler.post {
                // Clearing the flag together with removing the callback lets the next
                // scheduleNextFrame post again.
                if (frameScheduled.getAndSet(false)) {
                    renderChoreographer?.removeFrameCallback(frameCallback)
                }
            }
        }
    }

    fun setFrameDelayMs(delayMs: Long) {
        // Negative values become 0, meaning frames post on the next vsync; the new delay applies
        // from the next scheduled frame.
        frameDelayMs = delayMs.coerceAtLeast(0L)
    }

    fun setContinuousRendering(enabled: Boolean) {
        // Takes effect after the current frame; re-enabling schedules nothing by itself, so
        // requestRender is needed to restart.
        continuousRendering = enabled
    }

    /** Schedules a frame on the render thread once a surface exists. */
    fun requestRender() {
        if (isReleased) return
        renderHandler.post {
            // Dropped before a surface exists; onSurfaceTextureAvailable schedules the first frame
            // if visible.
            if (!isReleased && eglSurface != EGL14.EGL_NO_SURFACE) {
                scheduleNextFrame()
            }
        }
    }

    fun release() {
        if (isReleased) return
        // Set before any posting so queued work and frame callbacks bail out.
        isReleased = true
        textureView?.surfaceTextureListener = null
        textureView = null
        // Cleanup is posted before quitSafely, which still runs messages already due before the
        // looper stops.
        renderHandler.post {
            if (frameScheduled.getAndSet(false)) {
                renderChoreographer?.removeFrameCallback(frameCallback)
            }
            destroyEgl()
        }
        renderThread.quitSafely()
    }

    /**
     * Releases EGL resources without stopping the handler thread.
     * [resume] or [attach] can bring rendering back.
     */
    fun trimMemory() {
        if (isReleased) return
        // destroyEgl also releases the renderer and clears rendererInitialized, so the next
        // initSurface calls onSurfaceCreated again.
        renderHandler.post {
            if (frameScheduled.getAndSet(false)) {
                renderChoreographer?.removeFrameCallback(frameCallback)
            }
            destroyEgl()
        }
    }

    fun resume() {
        if (isReleased) return
        // Posted to the main thread because attach reads view state such as isAvailable and size.
        textureView?.let { view ->
            mainHandler.post { attach(view) }
        }
        // If EGL isn't rebuilt yet this request is dropped, and the render post queued by attach
        // schedules the frame once the surface exists.
        if (isVisible) {
            requestRender()
        }
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        if (isReleased) return
        // Clamped to 1 so a zero-sized view still yields a valid buffer size.
        val safeWidth = width.coerceAtLeast(1)
        val safeHeight = height.coerceAtLeast(1)
        renderHandler.post {
            if (isReleased) return@post
            initSurface(surface, safeWidth, safeHeight)
            if (isVisible) {
                scheduleNextFrame()
            }
        }
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        if (isReleased) return
        val safeWidth = width.coerceAtLeast(1)
        val safeHeight = height.coerceAtLeast(1)
        renderHandler.post {
            // A size change before EGL exists is skipped; the size from onSurfaceTextureAvailable
            // or attach is used when the surface is built.
            if (isReleased || eglSurface == EGL14.EGL_NO_SURFACE) return@post
            resizeSurface(surface, safeWidth, safeHeight)
            if (isVisible) {
                scheduleNextFrame()
            }
        }
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        // Tear down EGL and release the SurfaceTexture on the render thread;
        // returning false leaves the release to this listener.
        renderHandler.post {
            if (frameScheduled.getAndSet(false)) {
                renderChoreographer?.removeFrameCallback(frameCallback)
            }
            destroyEgl()
            // Released only after destroyEgl, so the EGL window surface is gone before its backing
            // texture.
            surface.release()
        }
        return false
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit

    // Render-thread only. getAndSet makes a second call a no-op while a callback is pending;
    // without a Choreographer yet, the flag is rolled back so a later request can retry.
    private fun scheduleNextFrame() {
        if (frameScheduled.getAndSet(true)) return
        val choreographer = renderChoreographer
        if (choreographer == null) {
            frameScheduled.set(false)
            return
        }
        val delay = frameDelayMs
        if (delay > 0L) {
            choreographer.postFrameCallbackDelayed(frameCallback, delay)
        } else {
            choreographer.postFrameCallback(frameCallback)
        }
    }

    private fun initSurface(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        // Buffer at twice the view size, capped at 1600 px per side.
        val bufferWidth = (width * 2).coerceIn(1, 1600)
        // Example: a 500×900 view gives a 1000×1600 buffer; a 1000×300 view gives 1600×600.
        val bufferHeight = (height * 2).coerceIn(1, 1600)
        // Set before eglCreateWindowSurface so the window surface starts at this size.
        surfaceTexture.setDefaultBufferSize(bufferWidth, bufferHeight)

        createEgl(surfaceTexture)
        val w = IntArray(1)
        val h = IntArray(1)
        EGL14.eglQuerySurface(eglDisplay, eglSurface, EGL14.EGL_WIDTH, w, 0)
        EGL14.eglQuerySurface(eglDisplay, eglSurface, EGL14.EGL_HEIGHT, h, 0)
        // Falls back to the requested buffer size when the query fails or reports 0.
        surfaceWidth = w[0].takeIf { it > 0 } ?: bufferWidth
        surfaceHeight = h[0].takeIf { it > 0 } ?: bufferHeight

        makeCurrent()
        // onSurfaceCreated runs once per renderer lifetime, onSurfaceChanged on every new surface.
        if (!rendererInitialized) {
            renderer.onSurfaceCreated(null, null)
            rendererInitialized = true
        }
        renderer.onSurfaceChanged(null, surfaceWidth, surfaceHeight)
    }

    private fun resizeSurface(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        // Same 2× scale and 1600 px cap as initSurface.
        val bufferWidth = (width * 2).coerceIn(1, 1600)
        val bufferHeight = (height * 2).coerceIn(1, 1600)
        surfaceTexture.setDefaultBufferSize(bufferWidth, bufferHeight)

        // An existing surface reports its new size only after the next swap, so the requested
        // buffer size is used.
        surfaceWidth = bufferWidth
        surfaceHeight = bufferHeight

        makeCurrent()
        renderer.onSurfaceChanged(null, surfaceWidth, surfaceHeight)
    }

    private fun createEgl(surfaceTexture: SurfaceTexture) {
        // destroyEgl has to run before creating again; otherwise this throws.
        check(eglSurface == EGL14.EGL_NO_SURFACE) { "EGL surface already exists." }
        firstFramePresented = false

        val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        check(display != EGL14.EGL_NO_DISPLAY) {
            "eglGetDisplay failed: 0x" + Integer.toHexString(EGL14.eglGetError())
        }

        // Receives the major and minor version at indexes 0 and 1; neither value is used
        // afterwards.
        val version = IntArray(2)
        checkEgl(
            EGL14.eglInitialize(display, version, 0, version, 1),
            "eglInitialize",
        )

        val config = chooseConfig(display)

        // Requests an OpenGL ES 2.0 context, matching the ES2 renderable bit required in
        // chooseConfig.
        val contextAttributes = intArrayOf(
            EGL14.EGL_CONTEXT_CLIENT_VERSION,
            2,
            EGL14.EGL_NONE,
        )
        val context = EGL14.eglCreateContext(
            display,
            config,
            EGL14.EGL_NO_CONTEXT,
            contextAttributes,
            0,
        )
        check(context != EGL14.EGL_NO_CONTEXT) {
            "eglCreateContext failed: 0x" + Integer.toHexString(EGL14.eglGetError())
        }

        val surface = EGL14.eglCreateWindowSurface(
            display,
            config,
            surfaceTexture,
            intArrayOf(EGL14.EGL_NONE),
            0,
        )
        check(surface != EGL14.EGL_NO_SURFACE) {
            "eglCreateWindowSurface failed: 0x" + Integer.toHexString(EGL14.eglGetError())
        }

        // Fields are assigned only after every step succeeded, so a throw above leaves the host in
        // its no-surface state.
        eglDisplay = display
        eglConfig = config
        eglContext = context
        eglSurface = surface
    }

    private fun destroyEgl() {
        // Returns early when EGL was never created or is already torn down, so repeated teardown
        // calls are no-ops.
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) return

        // The renderer frees its GL objects while its context is still current; skipped when no
        // surface exists.
        if (rendererInitialized && eglContext != EGL14.EGL_NO_CONTEXT && eglSurface != EGL14.EGL_NO_SURFACE) {
            makeCurrent()
            renderer.release()
            rendererInitialized = false
        }

        // Unbinds the context from this thread before the surface and context are destroyed.
        checkEgl(
            EGL14.eglMakeCurrent(
                eglDisplay,
                EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_CONTEXT,
            ),
            "eglMakeCurrent(reset)",
        )
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            checkEgl(EGL14.eglDestroySurface(eglDisplay, eglSurface), "eglDestroySurface")
        }
        if (eglContext != EGL14.EGL_NO_CONTEXT) {
            checkEgl(EGL14.eglDestroyContext(eglDisplay, eglContext), "eglDestroyContext")
        }
        checkEgl(EGL14.eglTerminate(eglDisplay), "eglTerminate")
        // Releases the per-thread EGL state held by the render thread.
        checkEgl(EGL14.eglReleaseThread(), "eglReleaseThread")

        eglDisplay = EGL14.EGL_NO_DISPLAY
        eglContext = EGL14.EGL_NO_CONTEXT
        eglSurface = EGL14.EGL_NO_SURFACE
        eglConfig = null
        surfaceWidth = 0
        surfaceHeight = 0
        firstFramePresented = false
    }

    private fun makeCurrent() {
        checkEgl(
            EGL14.eglMakeCurrent(
                eglDisplay,
                eglSurface,
                eglSurface,
                eglContext,
            ),
            "eglMakeCurrent",
        )
    }

    // Asks for RGBA 8888 with a 16-bit depth buffer, ES2-capable and window-renderable, and takes
    // the first match.
    private fun chooseConfig(display: EGLDisplay): EGLConfig {
        val attributes = intArrayOf(
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_DEPTH_SIZE, 16,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
            EGL14.EGL_NONE,
        )
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        val selected = EGL14.eglChooseConfig(
            display,
            attributes,
            0,
            configs,
            0,
            configs.size,
            count,
            0,
        ) && count[0] > 0 && configs[0] != null
        // Throws when the call fails, nothing matches, or the returned slot is null.
        checkEgl(selected, "eglChooseConfig")
        return checkNotNull(configs[0])
    }

    private fun checkEgl(success: Boolean, action: String) {
        // The message carries the hex EGL error code of the last failed call on this thread.
        check(success) { "$action failed: 0x${Integer.toHexString(EGL14.eglGetError())}" }
    }
}
