/*
 * Draws the inner row content of the logout button: a 16dp close icon, an 8dp gap and the label,
 * both tinted appRed to set this action apart from the accent-coloured link buttons.
 */
package club.telvilix.vpn.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Destructive account-session action button contents. */
internal class LogOutButtonContent(private val appLanguage: AppLanguage) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The null content description leaves the Text as the only described element of the
        // button.
        Icon(Icons.Default.Close, null, modifier = Modifier.size(16.dp), tint = appRed)
        Spacer(Modifier.size(8.dp))
        // pick selects the label from the English, Russian and Chinese strings by appLanguage.
        Text(pick(appLanguage, "Log out", "Выйти из аккаунта", "退出登录"), color = appRed,
            fontSize = 13.sp, fontWeight = FontWeight.SemiBold, fontFamily = appExo2Family)
    }
}
