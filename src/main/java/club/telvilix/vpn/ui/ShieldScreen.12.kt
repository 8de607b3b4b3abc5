package club.telvilix.vpn.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import club.telvilix.vpn.data.ShieldClient

private val ShieldOrbitron: FontFamily = appOrbitronFamily

private val ShieldExo2: FontFamily = appExo2Family

/**
 * Texts are passed to pick in English, Russian, Chinese order.
 */
@Composable
private fun ManualVerdictCard(result: ShieldClient.InspectResult) {
    val language = LocalAppLanguage.current
    // The chip color comes from the verdict through its tone.
    val tone = shieldToneColor(toShieldTone(result.verdict))
    PGCard(cornerRadius = 12.dp, padding = 14.dp) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                PGChip(text = label(result.verdict), color = tone)
                Spacer(modifier = Modifier.width(8.dp))
                // The weighted confidence text fills the width left over in the row, which pushes
                // the source to the right edge.
                Text(
                    text = pick(
                        language,
                        "${result.confidence}% confidence",
                        "${result.confidence}% уверенности",
                        "${result.confidence}% 置信度",
                    ),
                    modifier = Modifier.weight(1f),
                    color = ShieldTheme.textSec,
                    fontFamily = ShieldExo2,
                    fontSize = 11.sp,
                )
                // A blank source is left out so it takes no room in the row. A shown source stays
                // on one line, ellipsized, so the row keeps a single line height.
                if (result.source.isNotBlank()) {
                    Text(
                        text = result.source,
                        color = ShieldTheme.textMuted,
                        fontFamily = ShieldOrbitron,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        fontSize = 10.sp,
                    )
                }
            }
            // Blank reasons are dropped before the emptiness check, so a list holding only blank
            // strings shows the "No additional findings" line instead of empty bullets.
            val reasons = result.reasons.filter { it.isNotBlank() }
            if (reasons.isEmpty()) {
                Text(
                    text = pick(
                        language,
                        "No additional findings.",
                        "Дополнительных находок нет.",
                        "无其他发现。",
                    ),
                    color = ShieldTheme.textSec,
                    fontFamily = ShieldExo2,
                    fontSize = 11.sp,
                    lineHeight = 16.sp,
                    modifier = Modifier.padding(top = 8.dp),
                )
            } else {
                for (reason in reasons) {
                    Text(
                        text = "• $reason",
                        color = ShieldTheme.textSec,
                        fontFamily = ShieldExo2,
                        fontSize = 11.sp,
                        lineHeight = 16.sp,
                        modifier = Modifier.padding(top = 6.dp),
                    )
                }
            }
        }
    }
}
