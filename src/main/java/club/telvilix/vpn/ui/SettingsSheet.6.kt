package club.telvilix.vpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

val Exo2Family = appExo2Family

/**
 * A tap-to-expand selector that shows the title, the current label and an optional description,
 * with an inline option list below.
 */
@Composable
fun PrismDropdown(
    title: String,
    options: List<PrismDropdownOption>,
    selectedId: String,
    onSelect: (String) -> Unit,
) {
    // This is plain remember, so the open state resets when this leaves composition or the
    // activity is recreated.
    var expanded by remember { mutableStateOf(false) }
    val selected = options.firstOrNull { it.id == selectedId }
    // When selectedId matches no option, the raw id is shown as the label and no description
    // appears. With duplicate ids, the field uses the first match, but every matching row in the
    // menu is highlighted.
    val selectedLabel = selected?.label ?: selectedId
    // Blank descriptions count as absent, so no empty text line or its top padding is added.
    val selectedDescription = selected?.description?.takeIf { it.isNotBlank() }

    val fieldShape = RoundedCornerShape(12.dp)
    val menuShape = RoundedCornerShape(14.dp)
    val fieldBackground = if (isNight) Color(0x1220314A) else Color(0xFFF5FBFE)
    val fieldBorder = Color(if (isNight) 0x1CFFFFFF else 0x220C4A6E)
    val menuBackground = Color(if (isNight) 0xFF121C31 else 0xFFFCFEFF)
    val menuBorder = Color(if (isNight) 0x24FFFFFF else 0x180C4A6E)

    Column(modifier = Modifier.fillMaxWidth()) {
        // Clip comes before clickable so the ripple stays inside the rounded corners. Padding
        // comes after it so the padded area is also tappable.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(fieldShape)
                .background(fieldBackground, fieldShape)
                .border(1.dp, fieldBorder, fieldShape)
                .clickable { expanded = !expanded }
                .padding(horizontal = 14.dp, vertical = 10.dp),
        ) {
            // The 24dp end padding keeps room for the 18dp arrow plus a 6dp gap, so long labels
            // wrap before running under it.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(end = 24.dp),
            ) {
                Text(
                    text = title,
                    color = appTextSecondary,
                    fontSize = 10.sp,
                    fontFamily = Exo2Family,
                    letterSpacing = 0.4.sp,
                )
                Text(
                    text = selectedLabel,
                    color = appTextPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = Exo2Family,
                    modifier = Modifier.padding(top = 2.dp),
                )
                if (selectedDescription != null) {
                    Text(
                        text = selectedDescription,
                        color = appTextMuted,
                        fontSize = 11.sp,
                        fontFamily = Exo2Family,
                        lineHeight = 14.sp,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
            }
            Icon(
                imageVector = Icons.Default.KeyboardArrowDown,
                contentDescription = null,
                tint = appTextMuted,
                modifier = Modifier
                    .size(18.dp)
                    .align(Alignment.CenterEnd),
            )
        }

        if (expanded) {
            Spacer(modifier = Modifier.height(4.dp))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(menuShape)
                    .background(menuBackground, menuShape)
                    .border(1.dp, menuBorder, menuShape),
            ) {
                options.forEachIndexed { index, option ->
                    val optionDescription = option.description?.takeIf { it.isNotBlank() }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(
                                if (option.id == selectedId) appAccent.copy(alpha = if (isNight) 0.12f else 0.08f)
                                else Color.Transparent,
                            )
                            .clickable {
                                // The selection is not stored here. The row highlight only moves
                                // once the caller passes the new id back as selectedId. The menu
                                // closes whatever the caller does.
                                onSelect(option.id)
                                expanded = false
                            }
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // The 18dp circle is drawn on every row, with a check only on the selected
                        // one, so labels line up across rows.
                        Box(
                            modifier = Modifier
                                .size(18.dp)
                                .clip(CircleShape)
                                .background(
                                    if (option.id == selectedId) appAccent.copy(alpha = 0.16f) else Color.Transparent,
                                    CircleShape,
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            if (option.id == selectedId) {
                                Icon(
                                    imageVector = Icons.Default.Check,
                                    contentDescription = null,
                                    tint = appAccent,
                                    modifier = Modifier.size(12.dp),
                                )
                            }
                        }
                        // The weight gives the text whatever width is left after the 18dp marker
                        // and the 10dp spacing.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = option.label,
                                color = appTextPrimary,
                                fontSize = 13.sp,
                                fontWeight = if (option.id == selectedId) FontWeight.SemiBold else FontWeight.Medium,
                                fontFamily = Exo2Family,
                            )
                            if (optionDescription != null) {
                                Text(
                                    text = optionDescription,
                                    color = appTextMuted,
                                    fontSize = 11.sp,
                                    fontFamily = Exo2Family,
                                    lineHeight = 14.sp,
                                    modifier = Modifier.padding(top = 2.dp),
                                )
                            }
                        }
                    }
                    // Dividers go only between rows. With an empty options list the menu is an
                    // empty bordered box.
                    if (index != options.lastIndex) {
                        HorizontalDivider(color = appBorder.copy(alpha = 0.45f))
                    }
                }
            }
        }
    }
}
