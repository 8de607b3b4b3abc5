/*
 * Draws a paste-and-activate label inside a row as an 18 dp plus icon, an 8 dp gap and localized
 * text, with icon and text both tinted accentLight.
 */
package club.telvilix.vpn.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.PasteAndActivateLabel(appLanguage: AppLanguage) {
    // The content description is null because the text next to it already names the action for
    // accessibility services.
    Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(18.dp), tint = accentLight)
    // RowScope lays children out left to right, so this spacer sets the horizontal gap between
    // icon and text.
    Spacer(Modifier.width(8.dp))
    Text(
        pick(appLanguage, "Paste and activate", "Вставить и активировать", "粘贴并激活"),
        color = accentLight,
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium
    )
}
