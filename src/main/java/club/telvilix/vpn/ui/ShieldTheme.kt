/*
 * Supplies the shield screen's colors. Accent, status and brand colors switch between two fixed
 * ARGB values based on isDark, while the text and border colors forward to AppColors.
 */
package club.telvilix.vpn.ui

import androidx.compose.ui.graphics.Color

internal object ShieldTheme {
    val accent: Color
        get() {
            // Each getter builds a new Color on every read, so a change in AppColors.isDark shows
            // up at the next read; for example, accent is 0xFF38BDF8 in dark mode and 0xFF0284C7
            // in light mode.
            return Color(if (club.telvilix.vpn.ui.ShieldTheme.isDark) 0xFF38BDF8 else 0xFF0284C7)
        }

    val accentLight: Color
        get() {
            return Color(if (club.telvilix.vpn.ui.ShieldTheme.isDark) 0xFF67E8F9 else 0xFF0EA5E9)
        }

    val ok: Color
        get() {
            return Color(if (club.telvilix.vpn.ui.ShieldTheme.isDark) 0xFF34D399 else 0xFF15A862)
        }

    val warn: Color
        get() {
            return Color(if (club.telvilix.vpn.ui.ShieldTheme.isDark) 0xFFFBBF24 else 0xFFD97706)
        }

    val danger: Color
        get() {
            return Color(if (club.telvilix.vpn.ui.ShieldTheme.isDark) 0xFFFB7185 else 0xFFE11D48)
        }

    val dangerDeep: Color
        get() {
            return Color(if (club.telvilix.vpn.ui.ShieldTheme.isDark) 0xFFF43F5E else 0xFFBE123C)
        }

    val sol1: Color
        get() {
            return Color(if (club.telvilix.vpn.ui.ShieldTheme.isDark) 0xFF9945FF else 0xFF7C3AED)
        }

    val sol2: Color
        get() {
            return Color(if (club.telvilix.vpn.ui.ShieldTheme.isDark) 0xFF14F195 else 0xFF0CA56C)
        }

    /**
     * These four getters just return AppColors values, so their theming follows AppColors.
     */
    val text: Color
        get() {
            return AppColors.textPrimary
        }

    val textSec: Color
        get() {
            return AppColors.textSecondary
        }

    val textMuted: Color
        get() {
            return AppColors.textMuted
        }

    val border: Color
        get() {
            return AppColors.border
        }

    /**
     * Mirrors AppColors.isDark, the switch that the eight two-valued getters above read.
     */
    val isDark: Boolean
        get() {
            return AppColors.isDark
        }
}
