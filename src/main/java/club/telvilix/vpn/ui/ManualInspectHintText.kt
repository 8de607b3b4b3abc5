/*
 * Draws the caller's hint string as 12 sp ShieldExo2 text, unchanged and untranslated.
 */
package club.telvilix.vpn.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun ManualInspectHintText(hint: String) {
    Text(text = hint, fontSize = 12.sp, fontFamily = ShieldExo2)
    return
}
