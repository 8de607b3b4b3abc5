/*
 * Fills a Row with a Telegram support label: an 18 dp person icon, an 8 dp gap, then text in the
 * language appLanguage selects through pick. Both use appAccentLight.
 */
package club.telvilix.vpn.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.TelegramSupportContent(appLanguage: AppLanguage) {
    // The arguments are positional, so null here is the content description and the icon is
    // treated as decorative.
    Icon(Icons.Default.Person, null, Modifier.size(18.dp), appAccentLight)
    Spacer(Modifier.size(8.dp))
    Text(pick(appLanguage, "Telegram support", "Поддержка в Telegram", "Telegram 支持"), color = appAccentLight)
}
