/*
 * Renders a semibold Text label as a RowScope extension, for use inside a row's content, with its
 * string chosen by appLanguage.pick.
 */
package club.telvilix.vpn.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
fun RowScope.PaymentCompletedButtonLabel(appLanguage: AppLanguage) {
    // Passes three alternatives to appLanguage.pick, in the same order as ConnectButtonLabel.
    Text(
        text = appLanguage.pick(
            "I completed payment",
            "\u042f \u043e\u043f\u043b\u0430\u0442\u0438\u043b",
            "\u6211\u5df2\u5b8c\u6210\u652f\u4ed8"
        ),
        fontWeight = FontWeight.SemiBold
    )
}
