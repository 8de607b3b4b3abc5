package club.telvilix.vpn.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Cancel button content composable.
 *
 * @param language Current app language for the button label.
 */
internal class CancelButtonContent(private val language: AppLanguage) {
    @Composable
    /** Renders the cancel button label. */
    fun RowScope.Content() {
        // Labels are given as English, Russian, Chinese, and pick chooses one by language.
        val label = pick(language, "Cancel", "Отменить", "取消")
        // Bold 14 sp outweighs the continue label's Medium 13 sp.
        Text(label, fontFamily = SubExo2, fontWeight = FontWeight.Bold, fontSize = 14.sp)
    }
}
