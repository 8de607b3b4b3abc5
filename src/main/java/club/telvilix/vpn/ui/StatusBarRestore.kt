/*
 * Keeps a window's earlier status bar color and light-icons flag, and puts both back when the
 * Compose disposable effect that returned this object is disposed.
 */
package club.telvilix.vpn.ui

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

private class StatusBarRestore(
    private val window: Window,
    private val prevColor: Int,
    private val controller: WindowInsetsControllerCompat,
    private val prevLight: Boolean,
) : DisposableEffectResult {
    override fun dispose() {
        window.statusBarColor = prevColor
        controller.isAppearanceLightStatusBars = prevLight
    }
}
