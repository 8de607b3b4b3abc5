/*
 * Holds the app's current color palette in one mutable singleton and exposes it to this file
 * through private read-through properties. applyTheme chooses dark or light from a mode string and
 * the system setting, then overwrites the whole palette, so it must run before the UI reads colors
 * for them to match. The gradient brush is rebuilt from the current dark flag on each read.
 */
package club.telvilix.vpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import club.telvilix.vpn.BuildConfig
import club.telvilix.vpn.data.ProfileRepository
import club.telvilix.vpn.data.SubscriptionManager
import club.telvilix.vpn.data.TransportCatalog
import club.telvilix.vpn.data.VpnPrefs
import club.telvilix.vpn.data.VpnProfile
import club.telvilix.vpn.data.parseVlessUri
import club.telvilix.vpn.data.warmServerPings
import club.telvilix.vpn.vpn.VpnRuntimeBridge
import club.telvilix.vpn.vpn.VpnStateHolder
import club.telvilix.vpn.vpn.VpnState as ServiceVpnState
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The fields are plain vars, not Compose state, so a theme change reaches the screen only when
 * composables that read them run again.
 */
object AppColors {
    var bgDark: Color = Color(0xFF0D1117)
    var bgCard: Color = Color(0xFF111827)
    var accentBlue: Color = Color(0xFF00D9FF)
    var accentGreen: Color = Color(0xFF00E5A0)
    var textPrimary: Color = Color(0xFFFFFFFF)
    var textSecondary: Color = Color(0xFFAAAAAA)
    var borderSubtle: Color = Color(0xFF1E2D42)
    var errorRed: Color = Color(0xFFFF4444)
    /**
     * Only applyTheme changes this; the initial values equal its dark branch, so the dark palette
     * is shown before any call.
     */
    var isDark: Boolean = true

    fun applyTheme(mode: String, systemDark: Boolean) {
        // Only the exact strings "dark" and "light" force a palette; any other mode, such as
        // "system", follows systemDark, so applyTheme("system", false) gives the light colors.
        val dark = when (mode) {
            "dark" -> true
            "light" -> false
            else -> systemDark
        }
        isDark = dark
        // Each branch assigns all eight colors, so no field keeps a value from the previous
        // palette after a switch.
        if (dark) {
            bgDark = Color(0xFF0D1117)
            bgCard = Color(0xFF111827)
            accentBlue = Color(0xFF00D9FF)
            accentGreen = Color(0xFF00E5A0)
            textPrimary = Color(0xFFFFFFFF)
            textSecondary = Color(0xFFAAAAAA)
            borderSubtle = Color(0xFF1E2D42)
            errorRed = Color(0xFFFF4444)
        } else {
            bgDark = Color(0xFFF0F4FF)
            bgCard = Color(0xFFFFFFFF)
            accentBlue = Color(0xFF0055CC)
            accentGreen = Color(0xFF0A8A5A)
            textPrimary = Color(0xFF0A0F1E)
            textSecondary = Color(0xFF4A5568)
            borderSubtle = Color(0xFFE2E8F0)
            errorRed = Color(0xFFCC0000)
        }
    }
}

/**
 * These are getters rather than stored vals, so each read goes back to AppColors and sees colors
 * set by a later applyTheme.
 */
private val bgDark get() = AppColors.bgDark
private val bgCard get() = AppColors.bgCard
private val accentBlue get() = AppColors.accentBlue
private val accentGreen get() = AppColors.accentGreen
private val textPrimary get() = AppColors.textPrimary
private val textSecondary get() = AppColors.textSecondary
private val borderSubtle get() = AppColors.borderSubtle
private val errorRed get() = AppColors.errorRed

private val isDark get() = AppColors.isDark
/**
 * A new Brush is built on every access, with its three stops spread left to right across the drawn
 * width.
 */
private val PrismGradientBrush: Brush
    get() = Brush.horizontalGradient(
        if (isDark) listOf(Color(0xFF00D9FF), Color(0xFF00E5A0), Color(0xFF7C5CFC))
        else listOf(Color(0xFF0055CC), Color(0xFF0A8A5A), Color(0xFF6B3FD4))
    )
