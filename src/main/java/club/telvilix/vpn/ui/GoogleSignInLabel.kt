package club.telvilix.vpn.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Label for the Google sign-in button; shows "coming soon" when Google sign-in is disabled.
 */
@Composable internal fun RowScope.GoogleSignInLabel(googleEnabled: Boolean, appLanguage: AppLanguage) {
    // When disabled, only the text changes to a coming-soon notice; size 15 SemiBold differs from
    // the email label's 16 Bold.
    Text(
        if (googleEnabled) pick(appLanguage, "Continue with Google", "Войти через Google", "使用 Google 继续")
        else pick(appLanguage, "Google — coming soon", "Google — скоро", "Google — 即将推出"),
        fontSize = 15.sp,
        fontFamily = appExo2Family,
        fontWeight = FontWeight.SemiBold,
    )
}
