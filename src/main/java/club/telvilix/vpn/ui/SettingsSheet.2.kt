/*
 * Provides settings-screen row widgets drawn on RosetteCard: a tappable row showing a title over a
 * monospace value, a picker row that opens a dropdown of string options, and a switch row that
 * passes Material color-scheme colors to HapticSwitchRow. It also maps a server label to a flag
 * emoji. None of the rows stores the chosen value; callers pass the current value in and receive
 * changes through callbacks, so each row shows only what the caller supplies.
 */
package club.telvilix.vpn.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import club.telvilix.vpn.data.RemoteServerCatalog
import club.telvilix.vpn.data.TransportCatalog
import club.telvilix.vpn.data.VpnPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
private fun SettingsRow(title: String, value: String, onClick: () -> Unit) {
    val accent = MaterialTheme.colorScheme.primary
    val cs = MaterialTheme.colorScheme
    RosetteCard(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f lets the text column take all width left over by the trailing glyph,
            // keeping that glyph pinned to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(title, fontSize = 15.sp, color = cs.onSurface, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(3.dp))
                Text(value, fontSize = 12.sp, color = accent, fontFamily = FontFamily.Monospace)
            }
            Text("›", fontSize = 20.sp, color = cs.onSurfaceVariant)
        }
    }
}

@Composable
fun SettingsRowPicker(
    title: String,
    value: String,
    options: List<String>,
    onSelect: (String) -> Unit
) {
    // The menu's open state lives only in this composition, so the caller never sees it and cannot
    // open or close the menu.
    var expanded by remember { mutableStateOf(false) }
    val accent = MaterialTheme.colorScheme.primary
    val cs = MaterialTheme.colorScheme
    
    RosetteCard(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { expanded = true }
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(title, fontSize = 15.sp, color = cs.onSurface, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(3.dp))
                Text(value, fontSize = 12.sp, color = accent, fontFamily = FontFamily.Monospace)
            }
            // The arrow flips 180 degrees while the menu is open; doing this in graphicsLayer
            // changes only how it is drawn, not the layout.
            Text("⌄", fontSize = 18.sp, color = cs.onSurfaceVariant,
                modifier = Modifier.graphicsLayer { rotationZ = if (expanded) 180f else 0f })
        }
        
        // Declared inside the card, so the menu is positioned against the card; tapping outside it
        // sets expanded back to false.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            // Choosing an item calls onSelect before closing the menu. The check mark uses exact,
            // case-sensitive string equality with value, so every duplicate of the current option
            // is marked.
            options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option, fontSize = 14.sp) },
                    onClick = {
                        onSelect(option)
                        expanded = false
                    },
                    trailingIcon = if (option == value) {
                        { Text("✓", color = accent) }
                    } else null,
                )
            }
        }
    }
}

@Composable
fun SettingsSwitchRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    val context = LocalContext.current
    val cs = MaterialTheme.colorScheme
    // The card color is fully transparent, and cs.surface is passed separately as cardEl.
    HapticSwitchRow(
        title = title,
        subtitle = subtitle,
        checked = checked,
        onCheckedChange = onCheckedChange,
        roseGold = cs.primary,
        teal = cs.secondary,
        card = androidx.compose.ui.graphics.Color.Transparent,
        cardEl = cs.surface,
        textPrimary = cs.onSurface,
        textSecondary = cs.onSurfaceVariant,
        context = context,
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * Branches are tested in order and ignore case, so "Frankfurt, Germany" gives the German flag, and
 * a label naming both the Netherlands and Germany gets the Dutch flag. Any label without a listed
 * country, including an empty one, falls through to the globe.
 */
private fun serverFlag(s: String) = when {
    s.contains("Netherlands", ignoreCase = true) -> "🇳🇱"
    s.contains("Germany",     ignoreCase = true) -> "🇩🇪"
    s.contains("Finland",     ignoreCase = true) -> "🇫🇮"
    else -> "🌐"
}
