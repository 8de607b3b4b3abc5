/*
 * Shows a full-width card holding only a localized "Always-on VPN" title, and gives the card the
 * caller's onOpenSettings callback as its click action.
 */
package club.telvilix.vpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Exo2Family = appExo2Family

@Composable
internal fun AlwaysOnVpnRow(onOpenSettings: () -> Unit) {
    // Reading LocalAppLanguage inside the composable means a language change recomposes this row,
    // and pick then gets the new language along with the English, Russian and Chinese labels.
    val lang = LocalAppLanguage.current
    // The callback is passed as the card's onClick rather than attached to the Text, and the
    // border and gradient colors come from the shared app values.
    PrismCard(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        borderColor = appCardBorder,
        gradientStart = appCardGradientStart,
        gradientMiddle = appCardGradientMiddle,
        gradientEnd = appCardGradientEnd,
        padding = 12.dp,
        onClick = onOpenSettings,
        content = {
            Text(pick(lang, "Always-on VPN", "Постоянный VPN", "始终开启的 VPN"), color = appTextPrimary, fontSize = 13.sp, fontFamily = OrbitronFamily, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp)
        },
    )
}
