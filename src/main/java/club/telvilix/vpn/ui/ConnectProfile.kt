package club.telvilix.vpn.ui

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import club.telvilix.vpn.data.ProfileRepository
import club.telvilix.vpn.data.VpnProfile
import club.telvilix.vpn.data.parseVlessUri

import kotlinx.coroutines.delay

/**
 * Switches the active profile. It reconnects only if the VPN was CONNECTED on entry, so a
 * disconnected or connecting VPN stays stopped after the switch.
 */
internal suspend fun connectProfile(
    onDisconnect: () -> Unit,
    context: Context,
    profile: VpnProfile,
    onConnect: () -> Unit,
    vpnState: State<VpnState>,
    appLanguage: State<AppLanguage>,
    serverName: MutableState<String>,
    showProfiles: MutableState<Boolean>
) {
    // Проверяем, работает ли сейчас VPN, чтобы понять, нужно ли переподключиться к новому серверу
    val isConnected = vpnState.value == VpnState.CONNECTED
    // isConnected is read once, before any delay, so the reconnect below follows the state at
    // entry and not the state after onDisconnect.
    if (isConnected) {
        // Останавливаем текущий VPN
        onDisconnect()
        // Ждём 500 мс после остановки
        delay(500)
    } else if (vpnState.value == VpnState.CONNECTING) {
        // Останавливаем незавершённое подключение, чтобы оно не дошло до старого сервера
        onDisconnect()
    }

    // Сохраняем новый профиль как активный
    ProfileRepository.setActiveProfile(context, profile.id)

    // Парсим URI для обновления отображаемого названия сервера в UI
    val config = parseVlessUri(profile.vlessUri)
    // Если парсинг прошёл успешно, обновляем отображаемое имя сервера
    if (config != null) serverName.value = appLanguage.value.resolveServerDisplayName(config)
    // Закрываем панель выбора профилей
    showProfiles.value = false

    // Если VPN был подключён — переподключаемся автоматически к выбранному серверу
    if (isConnected) {
        // Ждём ещё 300 мс перед запуском
        delay(300)
        // Запускаем VPN уже с новым сервером
        onConnect()
    }
}
