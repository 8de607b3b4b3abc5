/*
 * Renders the Apply button label as a Text whose string pick chooses by appLanguage from the
 * English, Russian and Chinese versions.
 */
package club.telvilix.vpn.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class ApplyButtonLabel(private val appLanguage: AppLanguage) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            text = pick(appLanguage, "Apply", "Применить", "应用"),
        )
    }
}
