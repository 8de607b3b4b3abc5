/*
 * Exposes the active palette as global read-only colors that switch between the dark and light
 * schemes. isDark is Compose snapshot state, so composables reading any color getter recompose
 * when applyTheme changes it. Every getter goes through scheme on each access, so no color is
 * cached. Until applyTheme runs, the dark scheme is used.
 */
package club.telvilix.vpn.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

object AppColors {
    var isDark by mutableStateOf(true)
        private set

    /**
     * The mode is trimmed and lowercased before matching, so " Dark " selects dark; "system",
     * "auto" and any unrecognized value all follow isSystemDark.
     */
    fun applyTheme(mode: String, isSystemDark: Boolean) {
        isDark = when (mode.trim().lowercase()) {
            "dark" -> true
            "light" -> false
            "system", "auto" -> isSystemDark
            else -> isSystemDark
        }
    }

    private val scheme: AppColorScheme
        get() = if (isDark) AppDarkColors else AppLightColors

    val bg: Color
        get() = scheme.bg

    val surface1: Color
        get() = scheme.surface1

    val surface2: Color
        get() = scheme.surface2

    val surface3: Color
        get() = scheme.surface3

    val border: Color
        get() = scheme.border

    val textPrimary: Color
        get() = scheme.textPrimary

    val textSecondary: Color
        get() = scheme.textSecondary

    val textMuted: Color
        get() = scheme.textMuted

    val accent: Color
        get() = scheme.accent

    val accentLight: Color
        get() = scheme.accentLight

    val green: Color
        get() = scheme.green

    val greenDim: Color
        get() = scheme.greenDim

    val amber: Color
        get() = scheme.amber

    val red: Color
        get() = scheme.red
}
