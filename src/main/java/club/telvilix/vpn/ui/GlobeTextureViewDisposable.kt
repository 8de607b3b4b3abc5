/*
 * Undoes a globe texture view's setup when its Compose effect is disposed, ending by releasing the
 * EGL host.
 */
package club.telvilix.vpn.ui

import android.view.TextureView
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class GlobeTextureViewDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val textureView: TextureView,
    private val attachListener: GlobeAttachListener,
    private val registrationId: Int,
    private val eglHost: GlobeTextureViewHost
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        textureView.removeOnAttachStateChangeListener(attachListener)
        // After this, global release and resume calls no longer reach this view's callbacks.
        GlobeButton3DResources.unregister(registrationId)
        eglHost.release()
    }
}
