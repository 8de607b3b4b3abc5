/*
 * Stores the string "adguard" as the DNS provider through VpnPrefs when invoked.
 */
package club.telvilix.vpn.ui

import android.content.Context

import club.telvilix.vpn.data.VpnPrefs

class AdguardDnsUpdate(private val context: Context) {
    suspend operator fun invoke() {
        VpnPrefs.setDnsProvider(context, "adguard")
    }
}
