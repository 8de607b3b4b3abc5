/*
 * Renders a row-scoped Text label whose string comes from appLanguage.pick.
 */
package club.telvilix.vpn.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.TryAgainButtonLabel(appLanguage: AppLanguage) {
    // Unlike the other labels, no fontWeight is set, so the default weight applies.
    Text(
        text = appLanguage.pick(
            "Try again",
            "\u041f\u043e\u043f\u0440\u043e\u0431\u043e\u0432\u0430\u0442\u044c \u0441\u043d\u043e\u0432\u0430",
            "\u91cd\u8bd5"
        )
    )
}
