/*
 * Shows a semibold Text inside a RowScope, whose string is the result of pick given appLanguage
 * and three literal variants.
 */
package club.telvilix.vpn.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.SaveButtonLabel(appLanguage: AppLanguage) {
    Text(
        pick(
            appLanguage,
            "Save",
            "\u0421\u043E\u0445\u0440\u0430\u043D\u0438\u0442\u044C",
            "\u4FDD\u5B58"
        ),
        fontWeight = FontWeight.SemiBold
    )
}
