/*
 * Shows the current status message as a full-width, muted text row in a lazy list.
 */
package club.telvilix.vpn.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.ShieldStatusItem(statusMessage: MutableState<String>) {
    // Because statusMessage.value is read during composition, any later write to that state
    // recomposes this item with the new text.
    Text(text = statusMessage.value, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), color = ShieldTheme.textMuted, fontSize = 11.sp, fontFamily = ShieldExo2)
    return
}
