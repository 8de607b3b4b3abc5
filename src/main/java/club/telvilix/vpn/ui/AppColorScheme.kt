/*
 * Holds one palette of interface colors: the eight background, surface, border and text slots must
 * be given, while accent and status colors have shared defaults that a scheme may override.
 */
package club.telvilix.vpn.ui

import androidx.compose.ui.graphics.Color

data class AppColorScheme(
    val bg: Color,
    val surface1: Color,
    val surface2: Color,
    val surface3: Color,
    val border: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textMuted: Color,
    val accent: Color = Color(0xFF0EA5E9),
    val accentLight: Color = Color(0xFF67E8F9),
    val green: Color = Color(0xFF22C55E),
    val greenDim: Color = Color(0xFF166534),
    val amber: Color = Color(0xFFFBBF24),
    val red: Color = Color(0xFFFB7185),
)
