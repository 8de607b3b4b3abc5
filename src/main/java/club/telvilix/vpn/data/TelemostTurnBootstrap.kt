package club.telvilix.vpn.data

import club.telvilix.vpn.EZclubApp
import club.telvilix.vpn.R
import kotlinx.coroutines.flow.first

/** Call link and display name the "telemost-turn" transport joins the call with. */
object TelemostTurnBootstrap {

    data class Bootstrap(val joinLink: String, val displayName: String)

    /** The saved call join link with the app's name; throws when no link is saved. */
    suspend fun fetchAuto(): Bootstrap {
        val ctx = EZclubApp.instance ?: throw IllegalStateException("App not started")
        val joinLink = VpnPrefs.getVkJoinLink(ctx).first()?.trim().orEmpty()
        if (joinLink.isEmpty()) throw IllegalStateException("No call join link saved")
        return Bootstrap(joinLink, ctx.getString(R.string.app_name))
    }
}
