package club.telvilix.vpn.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Exo2Family: FontFamily = appExo2Family

// ── Card wrapper for settings sections ───────────────────────────────────────

@Composable
internal fun SettingsCard(
    title: String,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Reading the configuration recomposes the card when the screen size changes, as on rotation.
    // For example, a 640dp-tall screen counts as compact and gets 12.dp instead of 18.dp at the
    // top and bottom.
    val cfg = LocalConfiguration.current
    // Tighter vertical spacing on small screens
    val compact = cfg.screenHeightDp < 700 || cfg.screenWidthDp < 360
    PrismGlassCard(
        isDark = isNight(),
        modifier = Modifier.fillMaxWidth(),
        corner = 18.dp,
        0.dp,
    ) {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Section header inside card
            Row(
                modifier = Modifier.padding(start = 16.dp, top = if (compact) 12.dp else 18.dp, end = 16.dp, bottom = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon has no content description because the title text beside it already
                // names the section.
                androidx.compose.material3.Icon(
                    icon, contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = appAccentLight,
                )
                androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.width(8.dp))
                androidx.compose.material3.Text(
                    title,
                    color = appTextSecondary,
                    fontSize = 13.sp,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
                    fontFamily = Exo2Family,
                )
            }
            // No top padding here, so the header's 10.dp bottom padding is the only gap between
            // title and content. Start and end match the header's 16.dp, so content lines up with
            // the icon.
            Column(
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = if (compact) 12.dp else 18.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                content()
            }
        }
    }
}
