/*
 * Shows a row's Cancel label in secondary text colour, worded in English, Russian or Chinese.
 */
package club.telvilix.vpn.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.CancelButtonContent(appLanguage: AppLanguage) {
    Text(pick(appLanguage, "Cancel", "Отмена", "取消"), color = appTextSecondary)
}
