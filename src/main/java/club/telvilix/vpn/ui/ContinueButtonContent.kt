package club.telvilix.vpn.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Continue-anyway button content composable.
 *
 * @param language Current app language for the button label.
 */
internal class ContinueButtonContent(private val language: AppLanguage) {
    @Composable
    /** Renders the continue button label. */
    fun RowScope.Content() {
        // Same English, Russian, Chinese order as the cancel label.
        val label = pick(language, "Continue anyway", "Продолжить всё равно", "仍然继续")
        // Medium 13 sp keeps this below the Bold 14 sp cancel label.
        Text(label, fontFamily = SubExo2, fontWeight = FontWeight.Medium, fontSize = 13.sp)
    }
}
