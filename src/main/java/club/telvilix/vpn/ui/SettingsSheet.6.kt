/*
 * Renders a selectable field as a themed card that shows a small caption above the current
 * choice's label, with a pop-up menu anchored beside it. Tapping the card opens the menu. Picking
 * an entry closes the menu and hands the entry's id to the caller through onSelect. The caller
 * owns the selection, and only the open or closed flag lives here.
 */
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

/**
 * Top-level alias for appExo2Family, used for the card's value text.
 */
val Exo2Family = appExo2Family

@Composable
internal fun PrismDropdown(
    label: String,
    options: List<PrismDropdownOption>,
    selectedId: String,
    onSelect: (String) -> Unit,
) {
    // Held in remember, so the open or closed state lasts across recompositions but resets if this
    // composable leaves the composition.
    var expanded by remember { mutableStateOf(false) }
    // Falls back to the first option when no id matches. For example, selectedId "x" with options
    // [a, b] shows a's label. An empty list gives null, and the card then shows the raw
    // selectedId.
    val selectedOption = options.firstOrNull { it.id == selectedId } ?: options.firstOrNull()
    Box {
        PrismCard(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            borderColor = appCardBorder,
            gradientStart = appCardGradientStart,
            gradientMiddle = appCardGradientMiddle,
            gradientEnd = appCardGradientEnd,
            padding = 12.dp,
            onClick = { expanded = true },
            content = {
                Text(label, color = appTextMuted, fontSize = 9.sp, fontFamily = OrbitronFamily, letterSpacing = 1.1.sp)
                Spacer(Modifier.height(4.dp))
                Text(selectedOption?.label ?: selectedId, color = appTextPrimary, fontSize = 13.sp, fontFamily = Exo2Family, fontWeight = FontWeight.Medium)
            },
        )
        // Tapping outside or pressing back only closes the menu and leaves the selection
        // unchanged.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Bold marks the entry whose id equals selectedId. When the card is showing the
            // first-option fallback, no entry is bold.
            options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option.label, color = appTextPrimary, fontSize = 13.sp, fontWeight = if (option.id == selectedId) FontWeight.Bold else FontWeight.Normal) },
                    onClick = {
                        expanded = false
                        onSelect(option.id)
                    },
                )
            }
        }
    }
}

/**
 * Entries are matched against selectedId by id, and label is the text shown in both the card and
 * the menu.
 */
internal data class PrismDropdownOption(val id: String, val label: String, val description: String)
