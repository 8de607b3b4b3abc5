/*
 * Fills a Row with the wallet-linking label: a 16 dp person icon, an 8 dp gap, then semi-bold 13
 * sp text, both tinted appAccentLight. The text is chosen by appLanguage through pick from
 * English, Russian and Chinese variants.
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.LinkWalletContent(appLanguage: AppLanguage) {
    // The null content description marks the icon as decorative, so the text alone names the
    // action.
    Icon(Icons.Default.Person, contentDescription = null, modifier = Modifier.size(16.dp), tint = appAccentLight)
    Spacer(Modifier.size(8.dp))
    Text(
        pick(appLanguage, "Link Wallet", "Привязать кошелёк", "绑定钱包"),
        color = appAccentLight,
        fontWeight = FontWeight.SemiBold,
        fontSize = 13.sp,
        fontFamily = appExo2Family,
    )
}
