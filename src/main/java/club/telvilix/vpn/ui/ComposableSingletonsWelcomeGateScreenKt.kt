/*
 * Provides a close icon composable, drawn with the Material Close glyph in a fixed dark colour
 * rather than a theme value.
 */
package club.telvilix.vpn.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object ComposableSingletonsWelcomeGateScreenKt {
    internal val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Close", tint = Color(0xFF0B1220))
    }
}
