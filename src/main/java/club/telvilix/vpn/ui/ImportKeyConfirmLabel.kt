/*
 * Import confirmation caption: the English, Russian and Chinese variants go through pick with the
 * current language, drawn semi-bold.
 */
package club.telvilix.vpn.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.ImportKeyConfirmLabel(appLanguage: AppLanguage) {
    Text(
        pick(appLanguage, "Import", "Импорт", "导入"),
        fontWeight = FontWeight.SemiBold
    )
}
