/*
 * Sets serverName to the display name, in the current language, of the parsed vless URI, or to an
 * empty string when that chain yields null.
 */
package club.telvilix.vpn.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import club.telvilix.vpn.data.parseVlessUri

internal fun updateServerName(
    uri: String,
    appLanguage: State<AppLanguage>,
    serverName: MutableState<String>
) {
    serverName.value = parseVlessUri(uri)?.let { appLanguage.value.resolveServerDisplayName(it) } ?: ""
}
