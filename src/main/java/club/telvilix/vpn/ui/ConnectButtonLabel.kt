/*
 * Renders a semibold Text label as a RowScope extension, so it can only be called inside a row's
 * content, such as a button's.
 */
package club.telvilix.vpn.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
fun RowScope.ConnectButtonLabel(appLanguage: AppLanguage) {
    // Shows whichever string appLanguage.pick returns from the three alternatives passed.
    Text(
        text = appLanguage.pick(
            "Connect",
            "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c\u0441\u044f",
            "\u8fde\u63a5"
        ),
        fontWeight = FontWeight.SemiBold
    )
}
