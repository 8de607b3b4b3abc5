/*
 * Reports the off state by invoking onStateChange with false on the main dispatcher, skipped when
 * no callback is set.
 */
package club.telvilix.vpn.vpn

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun scheduleReconnectStateOff() =
    withContext(Dispatchers.Main) {
        EZclubVpnService.onStateChange?.invoke(false)
    }
