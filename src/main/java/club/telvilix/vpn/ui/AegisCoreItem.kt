/*
 * Renders AegisCore as a lazy-list item, passing the shield-enabled state's current value as
 * trusted.
 */
package club.telvilix.vpn.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun LazyItemScope.AegisCoreItem(shieldEnabled: State<Boolean>) {
    AegisCore(trusted = shieldEnabled.value)
}
