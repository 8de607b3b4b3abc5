/*
 * Draws the inner row content of the Telegram link button: a 16dp send icon, an 8dp gap, then the
 * label, all in appAccentLight.
 */
package club.telvilix.vpn.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Inner Compose content for the Telegram account-link button. */
internal class LinkTelegramButtonContent(private val appLanguage: AppLanguage) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The icon has a null content description, so the Text beside it carries the button's
        // meaning.
        Icon(Icons.Default.Send, null, modifier = Modifier.size(16.dp), tint = appAccentLight)
        Spacer(Modifier.size(8.dp))
        // pick selects the label from the English, Russian and Chinese strings by appLanguage; the
        // 13sp SemiBold appExo2Family style is the same as in the Google and logout buttons.
        Text(
            pick(appLanguage, "Link Telegram", "Привязать Telegram", "绑定 Telegram"),
            color = appAccentLight,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = appExo2Family,
        )
    }
}
