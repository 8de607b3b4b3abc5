/*
 * Renders the entry at index as a SplitTunnelAppRow. The row is checked when the entry's package
 * name is in draftSelection.
 */
package club.telvilix.vpn.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.SplitTunnelItem(
    index: Int,
    items: List<SplitTunnelAppEntry>,
    draftSelection: MutableState<Set<String>>
) {
    // The index must lie within items, or this call throws.
    val entry = items[index]
    val checked = entry.packageName in draftSelection.value
    // The callback assigns a new set rather than changing the old one, so the state write is
    // observed. Adding a present name or removing an absent one yields an equal set.
    SplitTunnelAppRow(
        entry,
        checked,
        { value ->
            draftSelection.value = if (value) {
                draftSelection.value + entry.packageName
            } else {
                draftSelection.value - entry.packageName
            }
        }
    )
}
