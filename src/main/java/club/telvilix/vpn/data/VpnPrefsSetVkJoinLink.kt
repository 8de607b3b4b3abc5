/*
 * Writes the join link string into preferences in one edit.
 */
package club.telvilix.vpn.data

import androidx.datastore.preferences.core.edit

suspend fun VpnPrefs.setVkJoinLink(link: String) {
    ds.edit { it[VpnPrefs.KEY_VK_JOIN_LINK] = link }
}
