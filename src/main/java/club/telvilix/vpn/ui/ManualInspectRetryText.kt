/*
 * Renders a localized Retry label inside a row, tinted with the theme's accentLight color.
 */
package club.telvilix.vpn.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.ManualInspectRetryText(appLanguage: AppLanguage) {
    // The label depends only on appLanguage, so callers pass no text.
    val retryLabel = club.telvilix.vpn.ui.pick(appLanguage, "Retry", "Повтор", "重试")
    Text(text = retryLabel, color = ShieldTheme.accentLight, fontSize = 11.sp, fontFamily = ShieldExo2)
    return
}
