/*
 * Shows a 13sp Text in appTextMuted, whose string is the result of pick given appLanguage and
 * three literal variants.
 */
package club.telvilix.vpn.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun SplitTunnelSearchLabel(appLanguage: AppLanguage) {
    Text(
        pick(
            appLanguage,
            "Search app...",
            "\u041F\u043E\u0438\u0441\u043A \u043F\u0440\u0438\u043B\u043E\u0436\u0435\u043D\u0438\u044F...",
            "\u641C\u7D22\u5E94\u7528..."
        ),
        color = appTextMuted,
        fontSize = 13.sp
    )
}
