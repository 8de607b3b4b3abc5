/*
 * Shows the bold 13 sp caption for the apply button. pick chooses the text from three fixed
 * translations by the stored AppLanguage. Label extends RowScope, so it runs inside Row-based
 * content such as a button body.
 */
package club.telvilix.vpn.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class ApplyButtonLabel(
    private val appLanguage: AppLanguage,
) {
    @Composable
    fun RowScope.Label() {
        Text(
            text = pick(
                appLanguage,
                "Apply",
                "Применить",
                "激活",
            ),
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = appExo2Family,
        )
    }
}
