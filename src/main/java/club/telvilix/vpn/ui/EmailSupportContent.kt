/*
 * Fills a row with a small send icon, an 8 dp gap and an "Email support" label, with icon and text
 * in the light accent colour.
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
import androidx.compose.ui.unit.dp

@Composable
fun RowScope.EmailSupportContent(appLanguage: AppLanguage) {
    // The null content description marks the icon as decorative, so accessibility services read
    // only the label beside it.
    Icon(Icons.Default.Send, null, Modifier.size(16.dp), tint = appAccentLight)
    Spacer(Modifier.size(8.dp))
    Text(pick(appLanguage, "Email support", "Написать в поддержку", "邮件支持"), color = appAccentLight)
}
