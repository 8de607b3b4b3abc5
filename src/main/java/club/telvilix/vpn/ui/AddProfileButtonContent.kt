/*
 * Draws a Material 3 button with a plus icon followed by a localized "Add profile" label, and
 * passes taps straight to the caller's onClick. The function is private, so only code in this file
 * can call it.
 */
package club.telvilix.vpn.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun AddProfileButton(appLanguage: AppLanguage, onClick: () -> Unit) {
    Button(
        onClick = onClick,
    ) {
        // The content description is null, so accessibility services read the text label next to
        // the icon instead of the icon.
        Icon(
            Icons.Default.Add,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(Modifier.width(8.dp))
        Text(
            pick(appLanguage, "Add profile", "Добавить профиль", "添加配置"),
            color = Color.Unspecified,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
