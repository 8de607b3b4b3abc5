/*
 * Shared ARGB text and card colors; each value's first byte is alpha.
 */
package club.telvilix.vpn.ui

import androidx.compose.ui.graphics.Color

internal object NightColors {
    val textMain = Color(0xFFF1F5F9)
    val textSub = Color(0xC0A7BCD1)
    val cardBg = Color(0xCC111A2B)
    val cardBorder = Color(0xFF2E4563)
}
