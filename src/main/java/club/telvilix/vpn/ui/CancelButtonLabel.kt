/*
 * Cancel button caption: passes English, Russian and Chinese variants to pick with the current
 * language, in secondary text color.
 */
package club.telvilix.vpn.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.CancelButtonLabel(appLanguage: AppLanguage) {
    Text(pick(appLanguage, "Cancel", "Отмена", "取消"), color = appTextSecondary)
}
