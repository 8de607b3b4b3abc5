/*
 * Shows a row's Unlink label in red, worded in English, Russian or Chinese.
 */
package club.telvilix.vpn.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.UnlinkButtonContent(appLanguage: AppLanguage) {
    Text(pick(appLanguage, "Unlink", "Отвязать", "解绑"), color = AppColors.red)
}
