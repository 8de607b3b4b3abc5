/*
 * Builds a settings row that shows a bold title over a smaller subtitle beside a toggle switch,
 * with the caller owning all toggle state. The row only displays the checked value it receives and
 * reports taps through onCheckedChange, so the parent must update its own state for the switch to
 * move. Every row except the first chains softHorizontalRule onto its modifier.
 */
package club.telvilix.vpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Internal alias so code in this package can use the app's Exo2 family under this name.
 */
internal val Exo2Family: FontFamily = appExo2Family

internal fun Modifier.softHorizontalRule(): Modifier = this

@Composable
private fun PrismSettingRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    accent: Color,
    enabled: Boolean = true,
    isFirst: Boolean,
) {
    // isFirst picks the modifier: in a list of three rows, only rows two and three get
    // softHorizontalRule.
    Row(
        modifier = if (isFirst) Modifier.fillMaxWidth() else Modifier.fillMaxWidth().softHorizontalRule(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // weight(1f) gives the text column all width left after the switch and the 12.dp gap, so
        // long titles wrap instead of pushing the switch off the row.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, color = appTextPrimary, fontSize = 13.sp, fontFamily = OrbitronFamily, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp)
            Text(subtitle, color = appTextSecondary, fontSize = 11.sp, fontFamily = Exo2Family)
        }
        // When enabled is false, Material3 does not deliver taps to onCheckedChange, and accent
        // tints only the checked track.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            enabled = enabled,
            colors = SwitchDefaults.colors(checkedTrackColor = accent, checkedThumbColor = appTextPrimary),
        )
    }
}
