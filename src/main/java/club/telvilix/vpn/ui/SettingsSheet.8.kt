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

internal val Exo2Family: FontFamily = appExo2Family

// A settings row: title and muted subtitle on the left, a toggle on the right.
// A thin divider is drawn above the row unless isFirst is set.
@Composable
private fun PrismSettingRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
    accentColor: Color = appGreen,
    enabled: Boolean = true,
    isFirst: Boolean = true
) {
    val night = isNight()
    // isFirst defaults to true, so callers must pass false for every later row to get the divider
    // between rows.
    if (!isFirst) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(if (night) Color(0x0DFFFFFF) else Color(0x0F0C4A6E))
        )
    }
    // Tapping anywhere on the row flips the value, like the toggle; indication is null, so the row
    // shows no ripple.
    val interactionSource = remember { MutableInteractionSource() }
    // Keyed on checked and onChange so the lambda is rebuilt whenever either changes; a lambda
    // kept from an earlier composition would pass the old negated value and could set the same
    // state again.
    val onClick = remember(checked, onChange) { { onChange(!checked) } }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(interactionSource = interactionSource, indication = null, enabled = enabled, onClick = onClick)
            .padding(vertical = 12.dp, horizontal = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // weight(1f) gives the text all leftover width, keeping the toggle at the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = if (enabled) appTextPrimary else appTextMuted,
                fontSize = 13.sp,
                fontFamily = Exo2Family,
                fontWeight = FontWeight.Medium
            )
            Text(
                text = subtitle,
                color = appTextMuted,
                fontSize = 11.sp,
                fontFamily = Exo2Family,
                modifier = Modifier.padding(top = 3.dp)
            )
        }
        Spacer(modifier = Modifier.width(12.dp))
        PrismToggle(checked, onChange, enabled, accentColor)
    }
}
