/*
 * Shows a Text inside a RowScope, tinted appTextSecondary, whose string is the result of pick
 * given appLanguage and three literal variants.
 */
package club.telvilix.vpn.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.CancelButtonLabel(appLanguage: AppLanguage) {
    Text(
        pick(appLanguage, "Cancel", "\u041E\u0442\u043C\u0435\u043D\u0430", "\u53D6\u6D88"),
        color = appTextSecondary
    )
}
