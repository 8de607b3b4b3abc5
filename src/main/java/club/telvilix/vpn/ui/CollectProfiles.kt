package club.telvilix.vpn.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import club.telvilix.vpn.data.ProfileRepository
import club.telvilix.vpn.data.VpnProfile

// Подписывается на список профилей и сохраняет его копию в состоянии
internal suspend fun collectProfiles(context: Context, profiles: MutableState<List<VpnProfile>>) {
    // collect suspends the caller until the flow completes or the coroutine is cancelled. Every
    // emission replaces the state.
    ProfileRepository.getProfiles(context).collect { list ->
        // Обновляем состояние копией полученного списка
        profiles.value = list.toList()
    }
}
