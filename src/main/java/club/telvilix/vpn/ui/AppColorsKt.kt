/*
 * Defines the two palettes that AppColors chooses between. The dark scheme keeps every accent and
 * status default from AppColorScheme. The light scheme overrides only accent and accentLight, so
 * green, greenDim, amber and red are shared by both.
 */
package club.telvilix.vpn.ui

import androidx.compose.ui.graphics.Color

val AppDarkColors = AppColorScheme(
    bg = Color(0xFF040A16),
    surface1 = Color(0xFF111A2B),
    surface2 = Color(0xFF18243A),
    surface3 = Color(0xFF233149),
    border = Color(0xFF2E4563),
    textPrimary = Color(0xFFF1F5F9),
    textSecondary = Color(0xFFA7BCD1),
    textMuted = Color(0xFF75889B),
)

val AppLightColors = AppColorScheme(
    bg = Color(0xFFE7F2FB),
    surface1 = Color(0xFFFFFFFF),
    surface2 = Color(0xFFF4FAFE),
    surface3 = Color(0xFFE6F0F8),
    border = Color(0xFFBDD2E4),
    textPrimary = Color(0xFF0C4A6E),
    textSecondary = Color(0xFF486581),
    textMuted = Color(0xFF6B7C93),
    accent = Color(0xFF0284C7),
    accentLight = Color(0xFF0369A1),
)
