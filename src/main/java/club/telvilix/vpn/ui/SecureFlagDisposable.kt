package club.telvilix.vpn.ui

import android.content.Context
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

/**
 * The window is captured once, so dispose clears the flag on that same window. Without an
 * activity, nothing is set or cleared.
 */
@Suppress("DEPRECATION")
private fun applySecureFlag(context: Context): DisposableEffectResult {
    val window = context.findActivity()?.window
    // FLAG_SECURE запрещает скриншоты и запись экрана и скрывает содержимое
    // приложения в списке недавних приложений.
    window?.setFlags(
        WindowManager.LayoutParams.FLAG_SECURE,
        WindowManager.LayoutParams.FLAG_SECURE
    )
    return object : DisposableEffectResult {
        override fun dispose() {
            window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }
}
