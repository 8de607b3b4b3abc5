/*
 * Copies each active profile id from the repository flow into Compose state.
 */
package club.telvilix.vpn.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import club.telvilix.vpn.data.ProfileRepository

/** Подписаться на активный профиль. */
suspend fun collectActiveProfileId(context: Context, activeProfileId: MutableState<String?>) {
    // Each emitted id, null included, overwrites the state.
    ProfileRepository.getActiveProfileId(context).collect { activeProfileId.value = it }
}
