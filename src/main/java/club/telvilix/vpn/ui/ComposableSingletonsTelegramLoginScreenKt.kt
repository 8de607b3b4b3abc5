package club.telvilix.vpn.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object ComposableSingletonsTelegramLoginScreenKt {
    /**
     * The close icon uses the shared appTextPrimary colour, so it follows that value.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Close", tint = appTextPrimary)
    }
}
