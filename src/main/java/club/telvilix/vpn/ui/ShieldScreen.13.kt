package club.telvilix.vpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ════════════════════════════════════════════════════════════════════
//  PG — shared building blocks
// ════════════════════════════════════════════════════════════════════

/** Shield defaults to Orbitron. */
private val ShieldOrbitron = appOrbitronFamily

@Composable
private fun PGCard(
    modifier: Modifier = Modifier,
    padding: Dp = 16.dp,
    radius: Dp = 18.dp,
    color: Color? = null,
    content: @Composable () -> Unit,
) {
    val shape = RoundedCornerShape(radius)
    // Dark theme uses a faint 6% white wash, while light theme uses a nearly opaque 86% white
    // fill.
    val bg = if (AppColors.isDark()) Color.White.copy(alpha = 0.06f) else Color.White.copy(alpha = 0.86f)
    // The color parameter only overrides the border, so the background always follows the theme.
    val bc = color
        ?: if (AppColors.isDark()) Color.White.copy(alpha = 0.12f) else Color(0xFFE2E8F0)
    // Padding comes after background and border, so content sits inside the drawn outline instead
    // of under it.
    Box(
        modifier
            .background(bg, shape)
            .border(1.dp, bc, shape)
            .padding(padding),
    ) { content() }
}

@Composable
private fun ShieldSectionLabel(s: String, modifier: Modifier = Modifier) {
    Text(
        s.uppercase(java.util.Locale.US),
        modifier.padding(start = 18.dp),
        color = ShieldTheme.textMuted,
        fontSize = 10.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = ShieldOrbitron,
        letterSpacing = 1.8.sp,
    )
}

@Composable
private fun PGSwitch(checked: Boolean, enabled: Boolean = true, color: Color, onCheckedChange: (Boolean) -> Unit) {
    // The thumb stays white in both states, so only the track color shows whether the switch is
    // on.
    Switch(
        checked = checked, onCheckedChange = onCheckedChange, enabled = enabled,
        colors = SwitchDefaults.colors(
            checkedThumbColor = Color.White, checkedTrackColor = color,
            uncheckedThumbColor = Color.White, uncheckedTrackColor = AppColors.surface2,
        ),
    )
}

@Composable
private fun PGChip(s: String, color: Color) {
    Box(
        Modifier.clip(RoundedCornerShape(7.dp)).background(color.copy(alpha = 0.12f))
            .padding(horizontal = 8.dp, vertical = 3.dp),
    ) {
        Text(s, color = color, fontSize = 10.5f.sp, fontWeight = FontWeight.Medium, fontFamily = ShieldOrbitron, letterSpacing = 0.4.sp)
    }
}
