/*
 * Shows the muted 13 sp prompt for the code field. pick chooses its text from three fixed
 * translations by the AppLanguage given at construction.
 */
package club.telvilix.vpn.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class EnterCodeLabel(
    private val appLanguage: AppLanguage,
) {
    @Composable
    fun Label() {
        Text(
            text = pick(
                appLanguage,
                "Enter code",
                "Введите код",
                "输入代码",
            ),
            color = appTextMuted,
            fontSize = 13.sp,
            fontFamily = appExo2Family,
        )
    }
}
