package club.telvilix.vpn.ui

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

private val DarkColors = darkColorScheme(
    primary = Color(0xFF6366F1), onPrimary = Color.White,
    secondary = Color(0xFF818CF8),
    background = Color(0xFF0A0A0C), onBackground = Color(0xFFF4F4F5),
    surface = Color(0xFF111114), onSurface = Color(0xFFF4F4F5),
    surfaceVariant = Color(0xFF222228),
    error = Color(0xFFEF4444), outline = Color(0xFF2A2A30),
)

@Composable
fun EZclubTheme(content: @Composable () -> Unit) {
    val view = LocalView.current
    // Skipped in edit mode, where the view's context may not be an Activity.
    if (!view.isInEditMode) {
        SideEffect {
            val window = (view.context as Activity).window
            // Bar colors match the DarkColors background and surface values.
            window.statusBarColor = Color(0xFF0A0A0C).toArgb()
            window.navigationBarColor = Color(0xFF111114).toArgb()
            WindowCompat.getInsetsController(window, view).apply {
                // Dark bars need light icons, so light appearance is turned off for both bars.
                isAppearanceLightStatusBars = false
                isAppearanceLightNavigationBars = false
            }
        }
    }
    MaterialTheme(
        colorScheme = DarkColors,
        typography = AppTypography,
        content = content,
    )
}
