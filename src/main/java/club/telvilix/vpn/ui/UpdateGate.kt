package club.telvilix.vpn.ui

import androidx.compose.runtime.Composable

/**
 * Gate in front of the whole UI for builds that update themselves (BuildConfig.SELF_UPDATE). No update
 * source is configured in this build, so there is never an update to require and the content is shown.
 */
@Composable
fun UpdateGate(content: @Composable () -> Unit) {
    content()
}
