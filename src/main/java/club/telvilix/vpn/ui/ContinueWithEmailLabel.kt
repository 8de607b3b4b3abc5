/*
 * Shows the email sign-in button label in bold 16sp text in the Exo2 family, with its wording
 * chosen by the app language from English, Russian and Chinese strings.
 */
package club.telvilix.vpn.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Label for the email sign-in button. */
@Composable internal fun RowScope.ContinueWithEmailLabel(appLanguage: AppLanguage) {
    Text(
        pick(appLanguage, "Continue with Email", "Войти по почте", "使用邮箱继续"),
        fontSize = 16.sp,
        fontFamily = appExo2Family,
        fontWeight = FontWeight.Bold,
    )
}
