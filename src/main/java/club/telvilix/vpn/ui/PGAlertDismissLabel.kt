/*
 * Renders a localized, bold, letter-spaced Orbitron caption reading dismiss and recommended, as
 * row content.
 */
package club.telvilix.vpn.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.PGAlertDismissLabel(appLanguage: AppLanguage) {
    // Only appLanguage changes the text; size, weight and spacing stay fixed.
    val dismissLabel = club.telvilix.vpn.ui.pick(appLanguage, "DISMISS · RECOMMENDED", "ЗАКРЫТЬ · РЕКОМЕНДУЕТСЯ", "关闭 · 推荐")
    Text(text = dismissLabel, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = ShieldOrbitron, letterSpacing = 0.8.sp)
    return
}
