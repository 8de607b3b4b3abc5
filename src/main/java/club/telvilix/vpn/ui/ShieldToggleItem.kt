/*
 * Renders the shield master card in a lazy list and routes its toggle to toggleShield, along with
 * the premium flag and the loading and status states.
 */
package club.telvilix.vpn.ui

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.ShieldToggleItem(appLanguage: AppLanguage, scope: CoroutineScope, context: Context, shieldEnabled: State<Boolean>, isShieldToggleLoading: MutableState<Boolean>, shieldIsPremium: Boolean, statusMessage: MutableState<String>) {
    // remember keys the callback on appLanguage, scope and context, so the same lambda instance is
    // reused across recompositions until one of those changes, keeping the shieldIsPremium value
    // and state objects it captured then.
    ShieldMasterCard(shieldOn = shieldEnabled.value, isSaving = isShieldToggleLoading.value, onToggle = remember(appLanguage, scope, context) {
        { enabled: Boolean ->
            toggleShield(shieldIsPremium, appLanguage, scope, isShieldToggleLoading, statusMessage, context, enabled)
        }
    })
}
