/*
 * Builds a reusable settings card: a full-width PrismCard with rounded corners and the app's card
 * border and gradient, whose body is a header row holding an icon and a bold title, followed by a
 * column that lays out the caller's content. The caller's lambda runs in a ColumnScope, so its
 * items stack vertically with a fixed 10 dp gap between them.
 */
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

@Composable
internal fun SettingsCard(
    title: String,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    content: @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit,
) {
    // Border and gradient colours are read from the app palette values rather than passed in, so
    // callers cannot override them per card.
    PrismCard(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(28.dp),
        borderColor = appCardBorder,
        gradientStart = appCardGradientStart,
        gradientMiddle = appCardGradientMiddle,
        gradientEnd = appCardGradientEnd,
        padding = 16.dp,
        content = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(bottom = 12.dp),
            ) {
                // A null contentDescription makes accessibility services skip the icon, leaving
                // the title beside it as the spoken label.
                Icon(icon, contentDescription = null, tint = appTextPrimary, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text(
                    text = title,
                    color = appTextPrimary,
                    fontSize = 14.sp,
                    fontFamily = OrbitronFamily,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.0.sp,
                )
            }
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                content = content,
            )
        },
    )
}
