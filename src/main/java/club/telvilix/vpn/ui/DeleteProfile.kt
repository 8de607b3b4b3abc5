package club.telvilix.vpn.ui

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import club.telvilix.vpn.data.ProfileRepository
import club.telvilix.vpn.data.VpnPrefs
import club.telvilix.vpn.data.VpnProfile

import kotlinx.coroutines.flow.first

// Удаляет указанный профиль
internal suspend fun deleteProfile(
    onDisconnect: () -> Unit,
    context: Context,
    profile: VpnProfile,
    vpnState: State<VpnState>,
    serverName: MutableState<String>
) {
    // Если VPN подключён — отключаем его
    if (vpnState.value == VpnState.CONNECTED) {
        // Only a CONNECTED state triggers the disconnect, and nothing reconnects afterwards, even
        // when other profiles remain.
        onDisconnect()
    }
    // Удаляем профиль по его уникальному идентификатору
    ProfileRepository.removeProfile(context, profile.id)
    // Читаем текущий список оставшихся профилей (первое значение Flow)
    val profiles = ProfileRepository.getProfiles(context).first()
    // Если профилей больше нет — очищаем имя сервера и сохранённый URI
    if (profiles.isEmpty()) {
        // Очищаем отображаемое имя сервера в UI
        serverName.value = ""
        // Удаляем сохранённый VLESS URI
        VpnPrefs.clearVlessUri(context)
    }
}
