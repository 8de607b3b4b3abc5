/*
 * Saves "cloudflare" as the DNS provider in VpnPrefs each time the suspend invoke runs.
 */
package club.telvilix.vpn.ui

import android.content.Context

import club.telvilix.vpn.data.VpnPrefs

class CloudflareDnsUpdate(private val context: Context) {
    suspend operator fun invoke() {
        VpnPrefs.setDnsProvider(context, "cloudflare")
    }
}
