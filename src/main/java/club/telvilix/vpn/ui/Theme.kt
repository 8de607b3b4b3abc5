/*
 * Wraps app content in a Material theme driven by stored preferences. EZclubTheme collects the
 * theme mode and language from VpnPrefs and hands them to AppColors and AppLocale in effects. It
 * then reads AppColors.isDark and the current palette to build the colour scheme, tint the system
 * bars and pass the language to content through LocalAppLanguage. appColorScheme and AppTypography
 * only map palette colours and two font families onto Material defaults.
 */
package club.telvilix.vpn.ui

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import club.telvilix.vpn.data.VpnPrefs

/** Material colours read from the current AppColors palette, so they follow its dark/light switch. */
private fun appColorScheme(dark: Boolean): ColorScheme = (if (dark) darkColorScheme() else lightColorScheme()).copy(
    primary = AppColors.accent, onPrimary = Color.White,
    secondary = AppColors.accentLight,
    background = AppColors.bg, onBackground = AppColors.textPrimary,
    surface = AppColors.surface1, onSurface = AppColors.textPrimary,
    surfaceVariant = AppColors.surface2,
    error = AppColors.red, outline = AppColors.border,
)

/** Orbitron for headings and titles, Exo 2 for body text and labels (see AppFontsKt). */
private val AppTypography: Typography = Typography().run {
    // Within run, displayLarge and the others are the default Typography's styles, so each copy
    // keeps its Material size, weight and spacing and swaps only the font family.
    copy(
        displayLarge = displayLarge.copy(fontFamily = appOrbitronFamily),
        displayMedium = displayMedium.copy(fontFamily = appOrbitronFamily),
        displaySmall = displaySmall.copy(fontFamily = appOrbitronFamily),
        headlineLarge = headlineLarge.copy(fontFamily = appOrbitronFamily),
        headlineMedium = headlineMedium.copy(fontFamily = appOrbitronFamily),
        headlineSmall = headlineSmall.copy(fontFamily = appOrbitronFamily),
        titleLarge = titleLarge.copy(fontFamily = appOrbitronFamily),
        titleMedium = titleMedium.copy(fontFamily = appOrbitronFamily),
        titleSmall = titleSmall.copy(fontFamily = appOrbitronFamily),
        bodyLarge = bodyLarge.copy(fontFamily = appExo2Family),
        bodyMedium = bodyMedium.copy(fontFamily = appExo2Family),
        bodySmall = bodySmall.copy(fontFamily = appExo2Family),
        labelLarge = labelLarge.copy(fontFamily = appExo2Family),
        labelMedium = labelMedium.copy(fontFamily = appExo2Family),
        labelSmall = labelSmall.copy(fontFamily = appExo2Family),
    )
}

@Composable
fun EZclubTheme(content: @Composable () -> Unit) {
    val view = LocalView.current
    val ctx = LocalContext.current
    // The stored theme mode (dark / light / system / auto) and language, as the settings write them.
    val themeMode by VpnPrefs.getThemeMode(ctx).collectAsState(initial = "system")
    // Until the stored value arrives, the language already set in AppLocale is used, so the first
    // frame uses the language already in effect.
    val languageId by VpnPrefs.getLanguage(ctx).collectAsState(initial = AppLocale.current.id)
    val systemDark = isSystemInDarkTheme()
    // Keyed on systemDark too, so a change in the device's dark setting re-applies the palette
    // even when the stored mode is unchanged.
    LaunchedEffect(themeMode, systemDark) { AppColors.applyTheme(themeMode, systemDark) }
    val language = AppLanguage.fromId(languageId)
    // Keeps the global AppLocale in step; composables below get the language from LocalAppLanguage
    // instead.
    LaunchedEffect(language) { AppLocale.current = language }
    val dark = AppColors.isDark
    // Layout previews run in edit mode, where the view's context is not an Activity and there is
    // no window to tint.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the bars are re-tinted each time
        // the theme recomposes.
        SideEffect {
            val window = (view.context as Activity).window
            // Bar colors match the palette's background and surface values.
            window.statusBarColor = AppColors.bg.toArgb()
            window.navigationBarColor = AppColors.surface1.toArgb()
            WindowCompat.getInsetsController(window, view).apply {
                // Dark bars need light icons, light bars dark ones.
                isAppearanceLightStatusBars = !dark
                isAppearanceLightNavigationBars = !dark
            }
        }
    }
    // The scheme is rebuilt on each composition from whatever values AppColors holds at that
    // moment.
    MaterialTheme(
        colorScheme = appColorScheme(dark),
        typography = AppTypography,
    ) {
        CompositionLocalProvider(LocalAppLanguage provides language, content = content)
    }
}
