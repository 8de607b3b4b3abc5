/*
 * Fixed text and card colours; textSub and cardBg have partial alpha, the others are opaque.
 */
package club.telvilix.vpn.ui

import androidx.compose.ui.graphics.Color

private object DayColors {
    val textMain = Color(0xFF0C4A6E)
    val textSub  = Color(0xCC486581)
    val cardBg   = Color(0xE6FFFFFF)
    val cardBorder = Color(0xFFBDD2E4)
}
