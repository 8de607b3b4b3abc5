package club.telvilix.vpn.data

import club.telvilix.vpn.EZclubApp
import kotlinx.coroutines.flow.first

/** TURN relay credentials for the "vk-turn" transport. */
object VkTurnCredentials {

    data class TurnCreds(val server: String, val username: String, val password: String)

    /** The TURN credentials saved with VpnPrefs.setTurnCredentials; throws when none are saved. */
    suspend fun fetchCredentialsAuto(): TurnCreds {
        val ctx = EZclubApp.instance ?: throw IllegalStateException("App not started")
        val creds = TurnCreds(
            server = VpnPrefs.getTurnServer(ctx).first(),
            username = VpnPrefs.getTurnUsername(ctx).first(),
            password = VpnPrefs.getTurnPassword(ctx).first(),
        )
        if (creds.server.isBlank()) throw IllegalStateException("No TURN credentials saved")
        return creds
    }
}
