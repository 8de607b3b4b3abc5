package club.telvilix.vpn.ui

import android.view.TextureView
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/** Copies the floats into a direct buffer in native byte order, as GL vertex pointers need. */
internal fun toNativeBuffer(values: FloatArray): FloatBuffer =
    ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
        put(values)
        position(0)
    }

/** Spin in radians per second: slow while off, fastest while connecting. */
internal fun rotationSpeed(state: GlobeState): Float = when (state) {
    GlobeState.Off -> 0.12f
    GlobeState.Connecting -> 1.2f
    GlobeState.On -> 0.35f
}

/**
 * The connect button: the 3D globe on a TextureView, rendered by [GlobeTextureViewHost] on its own EGL
 * thread, with [content] (the label) on top. Hidden while the activity is paused or the view detached,
 * and released by [GlobeButton3DResources] when the app goes to the background.
 */
@Composable
internal fun GlobeButton3D(
    state: GlobeState,
    theme: GlobeTheme,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    val context = LocalContext.current
    val composeView = LocalView.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val rotationClock = remember { RotationClock() }
    val renderer = remember {
        GlobeRenderer(context.assets, rotationClock).also { renderer ->
            GlobeTexturePreloader.take()?.let(renderer::preloadBitmap) ?: preloadEarthTexture(context, renderer)
        }
    }
    val eglHost = remember { GlobeTextureViewHost(renderer) }
    val textureView = remember { TextureView(context) }
    val viewVisible = remember { mutableStateOf(false) }
    val visible = viewVisible.value

    LaunchedEffect(state) { rotationClock.setState(state) }
    LaunchedEffect(theme) { renderer.setTheme(theme) }
    LaunchedEffect(visible) { eglHost.setVisible(visible) }
    DisposableEffect(textureView) {
        val attachListener = GlobeAttachListener(composeView, viewVisible)
        textureView.addOnAttachStateChangeListener(attachListener)
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> eglHost.setVisible(false)
                Lifecycle.Event.ON_RESUME -> eglHost.setVisible(viewVisible.value)
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        val registrationId = GlobeButton3DResources.register(eglHost::trimMemory, eglHost::resume)
        eglHost.attach(textureView)
        GlobeTextureViewDisposable(lifecycle, observer, textureView, attachListener, registrationId, eglHost)
    }

    Box(modifier.clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        AndroidView(factory = { textureView }, modifier = Modifier.matchParentSize())
        // The shader's label colours: near-white on the night globe, deep blue on the day one.
        CompositionLocalProvider(LocalContentColor provides appTextPrimary) { content() }
    }
}
