/*
 * Renders one VPN profile as a row with three parts: a radio button showing whether the profile is
 * active, a text column, and a delete icon. The text column holds the display name, a fixed
 * e-mail-like line and a label for where the profile came from. The row keeps no state of its own.
 * Selecting and deleting both hand the same profile back through onSelect and onDelete, and the
 * caller must update isActive for the change to show.
 */
package club.telvilix.vpn.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import club.telvilix.vpn.data.VpnProfile

@Composable
internal fun ProfileRow(
    profile: VpnProfile,
    isActive: Boolean,
    appLanguage: AppLanguage,
    profileDisplayName: String,
    onSelect: (VpnProfile) -> Unit,
    onDelete: (VpnProfile) -> Unit,
) {
    Row(
        modifier = Modifier.padding(14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Tapping calls onSelect even when this row is already active, so the caller must handle
        // repeated selection.
        RadioButton(
            selected = isActive,
            onClick = { onSelect(profile) },
            colors = RadioButtonDefaults.colors(selectedColor = appAccent, unselectedColor = appTextMuted),
        )
        // Weight 1f gives the text column all the width left after the radio button and the 32dp
        // delete button, which keeps the delete icon at the row's end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                profileDisplayName,
                color = appTextPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )
            Text("member@vpn-app.example", color = appTextMuted, fontSize = 11.sp)
            // Maps profile.source to a label: "purchase" gives the Purchase text, "deeplink"
            // always shows Telegram untranslated, and any other value falls back to Manual.
            val sourceLabel = when (profile.source) {
                "trial" -> pick(appLanguage, "Trial", "Пробный", "试用")
                "purchase" -> pick(appLanguage, "Purchase", "Покупка", "购买")
                "deeplink" -> "Telegram"
                else -> pick(appLanguage, "Manual", "Ручной", "手动")
            }
            Text(
                sourceLabel,
                color = appAccentLight,
                fontSize = 10.sp
            )
        }
        IconButton(
            onClick = { onDelete(profile) },
            modifier = Modifier.size(32.dp),
        ) {
            // The content description is a fixed English "Delete", so screen readers say it in
            // English whatever appLanguage is.
            Icon(
                Icons.Default.Delete,
                contentDescription = "Delete",
                tint = appTextMuted,
                modifier = Modifier.size(16.dp)
            )
        }
    }
}
