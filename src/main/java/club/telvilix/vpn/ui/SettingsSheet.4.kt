package club.telvilix.vpn.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

// Split-tunnel app picker dialog: loads the installed apps, filters them by a search query
// and lists the selected apps first, then the rest by label.
@Composable
private fun SplitTunnelAppsDialog(
    selectedPackages: Set<String>,
    onDismiss: () -> Unit,
    onSave: (Set<String>) -> Unit,
) {
    val context = LocalContext.current
    val appLanguage = LocalAppLanguage.current
    val query = remember { mutableStateOf("") }
    // Edits stay in this local copy until onSave. A new selectedPackages set from the caller
    // discards unsaved edits.
    val selection = remember(selectedPackages) {
        mutableStateOf(selectedPackages)
    }
    // A null value means the apps are still loading. The list is loaded again only when context
    // changes.
    val apps = produceState<List<SplitTunnelAppEntry>?>(initialValue = null, context) {
        value = loadSplitTunnelApps(context)
    }
    val searchQuery = query.value
    val currentSelection = selection.value
    // Keying on currentSelection re-sorts the list on every toggle. Sorting descending by a
    // Boolean puts selected apps first, and lowercase labels give a case-insensitive order among
    // them.
    val filteredApps = remember(apps.value, searchQuery, currentSelection) {
        // orEmpty treats the loading state as an empty list.
        apps.value.orEmpty()
            .filter { app ->
                query.value.isBlank() ||
                    app.label.contains(query.value, ignoreCase = true) ||
                    app.packageName.contains(query.value, ignoreCase = true)
            }
            .sortedWith(
                compareByDescending<SplitTunnelAppEntry> { app -> selection.value.contains(app.packageName) }
                    .thenBy { app -> app.label.lowercase() },
            )
    }

    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 620.dp),
            shape = RoundedCornerShape(20.dp),
            color = appSurface1,
            border = BorderStroke(1.dp, appBorder),
        ) {
            SplitTunnelAppsDialogContent(
                appLanguage = appLanguage,
                filteredApps = filteredApps,
                selection = selection,
                query = query,
                apps = apps,
                onDismiss = onDismiss,
                onSave = onSave,
            )
        }
    }
}
