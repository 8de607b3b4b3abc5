/*
 * Shows the manual-inspect button's text inside a row, swapping in a localized in-progress label
 * while an inspection runs.
 */
package club.telvilix.vpn.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.ManualInspectActionLabel(isInspecting: Boolean, appLanguage: AppLanguage, buttonLabel: String) {
    // While isInspecting is true, the caller's buttonLabel is not shown; the in-progress text
    // comes from pick using appLanguage.
    val label = if (isInspecting) club.telvilix.vpn.ui.pick(appLanguage, "Inspecting\u2026", "Проверяем\u2026", "检查中\u2026") else buttonLabel
    Text(text = label, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, fontFamily = ShieldOrbitron, letterSpacing = 1.2.sp)
    return
}
