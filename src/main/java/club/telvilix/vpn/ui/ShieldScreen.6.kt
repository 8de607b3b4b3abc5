package club.telvilix.vpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

internal val ShieldOrbitron: FontFamily = AppOrbitronFamily
internal val ShieldExo2: FontFamily = AppExo2Family

@Composable
private fun ActivityRow(
    inspection: ShieldInspection,
    onClick: (() -> Unit)?
) {
    val color = shieldToneColor(inspection.tone)
    // Blank reasons are skipped. If none remain, reason is null and the subtitle shows the target
    // alone.
    val reason = inspection.reasons.firstOrNull { it.isNotBlank() }

    // Lowercasing with Locale.US makes the match case-insensitive regardless of the device locale.
    // Any kind other than the two listed falls back to the bolt glyph.
    val icon = when (inspection.kind.lowercase(Locale.US)) {
        "recipient" -> ShieldGlyph.USER_CHECK
        "domain" -> ShieldGlyph.GLOBE
        else -> ShieldGlyph.BOLT
    }

    PGCard(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .then(if (onClick != null) Modifier.clickable { onClick() } else Modifier),
        horizontal = 11.dp,
        vertical = 14.dp
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clip(RoundedCornerShape(9.dp))
                    .background(color.copy(alpha = .11f))
                    .border(1.dp, color.copy(alpha = .20f), RoundedCornerShape(9.dp)),
                contentAlignment = Alignment.Center
            ) {
                ShieldIcon(icon, 16.dp, color)
            }

            Spacer(Modifier.width(11.dp))

            // Weight gives the text column whatever width the icon and verdict column leave, so
            // long text ellipsizes instead of pushing the chip off the row.
            Column(Modifier.weight(1f)) {
                Text(
                    inspection.kind,
                    color = ShieldTheme.text,
                    fontSize = 12.5.sp,
                    fontFamily = ShieldExo2,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )

                Text(
                    reason?.let { "${inspection.target} · $it" } ?: inspection.target,
                    color = ShieldTheme.textMuted,
                    fontSize = 10.sp,
                    fontFamily = ShieldOrbitron,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 2.dp)
                )
            }

            Spacer(Modifier.width(8.dp))

            Column(horizontalAlignment = Alignment.End) {
                PGChip(inspection.verdict.label(), color)

                Text(
                    inspection.time,
                    color = ShieldTheme.textMuted,
                    fontSize = 9.sp,
                    fontFamily = ShieldExo2,
                    modifier = Modifier.padding(top = 4.dp)
                )
            }
        }
    }
}
