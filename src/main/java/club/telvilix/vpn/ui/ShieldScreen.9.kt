package club.telvilix.vpn.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal val ShieldExo2: FontFamily = appExo2Family

// Centered tappable row that toggles the manual check; the label depends on whether it is shown.
@Composable
private fun ManualCheckLink(visible: Boolean, onClick: () -> Unit) {
    val language = LocalAppLanguage.current
    // Clickable comes before padding, so the padded area is also tappable. With indication null, a
    // tap shows no ripple. The interaction source is remembered so it survives recomposition.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = 18.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ShieldIcon(ShieldGlyph.SCAN, 14.dp, ShieldTheme.accent)
        Spacer(Modifier.width(7.dp))
        // The label names what the tap will do: while the check is visible it offers to hide it.
        // The pick strings follow the order English, Russian, Chinese.
        Text(
            text = if (visible) {
                pick(language, "Hide manual check", "Скрыть ручную проверку", "隐藏手动检查")
            } else {
                pick(language, "Run a manual check", "Запустить ручную проверку", "运行手动检查")
            },
            color = ShieldTheme.accent,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = ShieldExo2,
        )
    }
}
